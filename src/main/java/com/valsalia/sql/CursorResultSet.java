package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.CloneableResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link ResultSet} output with cursor support.
 */
public class CursorResultSet extends DerivedTable
{
    private ResultSet resultSet;
    private ResultStatement sourceStatement;
    private CatalogCursor cacheSource;

    /**
     * Creates an instance.
     *
     * @param fieldSet    is list of fields in result set.
     * @param aliases     is list alias of all fields.
     * @param rs          provides all rows.
     * @param stmt        is the statement closed together with this result set.
     * @param cs          cache settings.
     * @param enc         is the encoding of strings.
     */
    public CursorResultSet(Column fieldSet, ObjectList aliases,
                           AbstractResultSet rs, ResultStatement stmt, CacheSettings cs, String enc)
            throws SQLException
    {
        super(fieldSet.getName(), cs);

        // set scrolling and updatable flags.
        applyFlags(fieldSet.getFlags());

        // reads raw data into buffer.
        Object[] r = rs.getValues();

        // updates field names if available.
        if (aliases != null)
        {
            for (int i = 0; i < aliases.elements(); ++i)
            {
                // Aliases replace names by position, so the alias list must not be longer than the
                // row values.
                ColumnInfo rc = FieldDescriptor.fromValue(r[i], enc);
                rc.setLabel((String) aliases.get2(i));
                r[i] = rc;
            }
        }

        // converts for the specific result set.
        super.initColumns(r, true, enc); // creates cache and reads row data
        resultSet = rs;
        sourceStatement = stmt;
    }

    /**
     * Creates an instance for view.
     */
    protected CursorResultSet(Column fs, CatalogCursor cc, CacheSettings cfg, String enc) throws SQLException
    {
        super(fs.getName(), cfg);
        applyFlags(fs.getFlags());
        cacheSource = cc;
        CloneableResultSet rc = cc.getResult();
        // A clone is used so this view's cursor does not share its position with the cached
        // source.
        rc = (CloneableResultSet) rc.clone();
        super.initColumns(rc.getValues(), true, enc); // creates cache and reads row data
        this.resultSet = rc;
    }

    /**
     * Takes over the view's flags (scrolling, updating) as the flags of this table.
     */
    private void applyFlags(int viewFlags)
    {
        flags = viewFlags;
    }

    protected ResultSet getResultSet() throws SQLException
    {
        return resultSet;
    }

    protected void release(int uid) throws SQLException
    {
        super.release(uid);

        if (cacheSource != null)
        {
            try
            {
                // The cache source is released before the result set is closed, and the field is
                // cleared even if the release throws.
                cacheSource.release(6, 0);
            }
            finally
            {
                cacheSource = null;
            }
        }

        if (resultSet != null)
        {
            try
            {
                // Close failures are ignored and the field is cleared, so a second close does
                // nothing.
                resultSet.close();
            }
            catch (SQLException ignored)
            {
            }
            finally
            {
                resultSet = null;
            }
        }

        if (sourceStatement != null)
        {
            try
            {
                // The statement that produced the result set is closed with it.
                sourceStatement.close();
            }
            catch (SQLException ignored)
            {
            }
            finally
            {
                sourceStatement = null;
            }
        }
    }
}
