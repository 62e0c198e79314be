/*
 * Represents one session's view of a table whose storage lives in a shared TableHandle. Openers
 * are counted under handleLock, and closeHandle gives the handle up only when that count falls to
 * zero or below, then reports event 301 to the session's connection. Nearly every data operation
 * goes through requireHandle, so it fails with an SQLException once the handle has been cleared.
 * The class also answers the console getters of EntryItem and builds temporary index bindings,
 * cached per BlockCache, for filters over the table.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.HashTable;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.CommonConnection;
import com.valsalia.sql.common.ConnectionItem;
import com.valsalia.sql.common.DatabaseItem;
import com.valsalia.sql.common.EntryItem;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class BaseTable extends Column
    implements com.valsalia.sql.common.Transaction, EntryItem
{
	
    /**
     * Guards idCounter, which every table in the process shares.
     */
    private static final transient Object idLock = new Object();
    /**
     * Seeded from the clock and masked with 0x7fffffff so the seed is never negative.
     */
    private static transient int idCounter = (int)SqlDateUtil.currentTickMillis() & 0x7fffffff;
    /**
     * Set once from nextId; both getTableId and getId return it.
     */
    private int tableId;
    /**
     * Copied from the session's isolationLevel, or 0 without a session; the Object[] form of
     * equals compares against it.
     */
    private int connectionId;
    protected CacheSettings cacheSettings;
    protected String ownerName = null;
    protected Transaction session;
    protected int tableType;
    /**
     * Null once closeHandle has given the handle up; requireHandle, isHandleUsable and closeHandle
     * read it under handleLock.
     */
    private TableHandle handle;
    private Object handleLock = new Object();
    /**
     * Number of openers still holding the table; a decrement that leaves it at zero or below
     * releases the handle.
     */
    private int openCount = 0;
    protected SqlFunctions tempIndexHolder;
    protected HashTable tempIndexCache;
    /**
     * The calendar of the dates the table keeps; null for the default time zone.
     */
    protected java.util.Calendar calendar;

    /**
     * Returns ids in 1..0x7fffffff: when the counter has reached 0x7fffffff it restarts at 0, so
     * the next call returns 1 instead of overflowing to a negative value.
     */
    private static int nextId(){
    	synchronized(idLock) {
            if(idCounter == 0x7fffffff)
                idCounter = 0;
            return ++idCounter;
        }
    }

    public int getTableId() {
        return tableId;
    }

    public CommonConnection getSessionLog() {
        return session != null ? session.connection : null;
    }

    public Object getSessionMeta()
    {
        if(session != null)
            return session.connection.getService();
        else
            return null;
    }

    /**
     * Forces the handle closed whatever the count: openCount becomes 0, closeHandle decrements it
     * to -1, which is not above zero, so the handle is released.
     */
    public void resetOpenCount() throws SQLException {
        openCount = 0;
        closeHandle(-1);
    }

    /**
     * True when there is no handle to release or the handle reports that it can be released.
     */
    public boolean isHandleUsable() {
        synchronized(handleLock) {
            return handle==null || handle.isReleasable();
        }
   }

    /**
     * A null handle surfaces as the caught NullPointerException and is reported as CLOSED.
     */
    public String getHandleState() {
        try{ 
        	return handle.getLockState();
        } catch(NullPointerException e){
        	return "CLOSED";
        }
    }

    public int getConnectionId()
    {
        return connectionId;
    }

    // The open table as the server's consoles see it (events 300 and 301).

    public int getId() {
        return tableId;
    }

    /**
     * The cast requires the session's connection to be a ConnectionItem; without a session this
     * returns null.
     */
    public ConnectionItem getParent() {
        return (ConnectionItem) getSessionLog();
    }

    public DatabaseItem getDatabaseItem() {
        return (DatabaseItem) getSessionMeta();
    }

    public String getTypeName() {
        return getHandleState();
    }

    /** @return the table as written in SQL */
    public String getValue() {
        return toString();
    }

    public String getRemark() {
        return getRemarks();
    }
    

    /**
     * Both c and settings are dereferenced, so neither may be null; session may be null, giving
     * connection id 0. c supplies only remarks, catalog and schema, while the name comes from
     * tableName.
     */
    protected BaseTable(Transaction session, String tableName, Column c, int type, CacheSettings settings) {
    	
        super(tableName);
        tableId = nextId();
        connectionId = session != null ? session.isolationLevel : 0;
        setRemarks(c.getRemarks());
        setCatalogName(c.getCatalogName());
        setSchemaName(c.getSchemaName());
        tableType = type;
        cacheSettings = settings;
        ownerName = settings.defaultOwner;
        this.session = session;
    }

    public void setOwnerName(String newName) {
        ownerName = newName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Transaction getSession() {
        return session;
    }

    /**
     * Checks the handle under handleLock and returns it; once closeHandle has cleared it, every
     * caller gets an SQLException naming the table.
     */
    public TableHandle requireHandle() throws SQLException {
        synchronized(handleLock) {
            if(handle != null)
                return handle;
        }
        throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216); 
    }
    
    /**
     * Sets internal handle to be used.
     */
    public void setHandle(TableHandle h)
    {
        handle = h;
    }

    /**
     * Two tables are equal when they hold the same handle object, so two closed tables, both with
     * a null handle, also compare equal. An Object[] of {Integer, Column, BlockLock} matches when
     * the connection id, the table name ignoring case, and the handle's database all agree; any
     * other argument gives false.
     */
    public boolean equals(Object o) {
        if(o instanceof BaseTable)
            return handle == ((BaseTable)o).handle;
        if(o instanceof Object[])
        {
            Object args[] = (Object[])o;
            if(handle == null || args.length != 3 || !(args[0] instanceof Integer) || !(args[1] instanceof Column) || !(args[2] instanceof BlockLock))
                return false;
            // A null table name or database on either side raises NullPointerException, which
            // counts as no match.
            try
            {
                return 
            		connectionId == ((Integer)args[0]).intValue() && 
                    getTableName().equalsIgnoreCase(((Column)args[1]).getTableName()) && 
                    handle.getDatabase().equals(args[2]);
            }
            catch(NullPointerException _ex)
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Like the delegates below it, this fails through requireHandle once the table is closed.
     */
    protected int invokeHandle(int opt, String fieldName, Object desc[])
        throws SQLException
    {
        return requireHandle().executeStatement(opt, fieldName, desc);
    }

    /**
     * Cursor openers pass the table's cacheSettings and ownerName on to the handle.
     */
    protected CacheEntry openCursor(RowData desc, ComparisonExpr e, int mode) throws SQLException {
        return requireHandle().openEntry(desc, e, mode, cacheSettings, ownerName);
    }

    protected Result openIndexCursor(RowData desc, Object values[], int sortOrder[], int mode)
        throws SQLException
    {
        return requireHandle().fetchRow(desc, values, sortOrder, mode, cacheSettings, ownerName);
    }

    public int getRowCount(boolean forceFromFile) throws SQLException {
        return requireHandle().getCapacity(forceFromFile, cacheSettings.capacity);
    }

    protected boolean tryLock(int tryNo) throws SQLException {
        return requireHandle().fitsWithin(tryNo, cacheSettings);
    }

    protected int getDirtyCount() throws SQLException {
        return requireHandle().getColumnCount();
    }

    /**
     * A session table has no position of its own: its cursors keep theirs.
     */
    protected void moveTo(int row) throws SQLException {
        throw SQLState.SQLException("A table has no position of its own; position its cursor instead.",
                SQLState.C_Feature_Not_Supported);
    }

    protected int getOpenCount() {
        synchronized(handleLock){
        	return openCount;
        }
    }

    /**
     * Each open adds one opener; every matching closeHandle call removes one.
     */
    protected void incrementOpenCount() {
        synchronized(handleLock) {
        	openCount++;
        }
    }

    /**
     * Keeps the table open for the session: it counts as one more opener until the session closes
     * it (Transaction.closeUnusedStatements).
     */
    protected void markShared() {
        incrementOpenCount();
    }

    /**
     * @return the result set type of the cursors over this table: they see changes of the table
     */
    protected int getResultSetType() {
        return ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    /**
     * @return the concurrency of the cursors over this table: updatable in a writing access mode
     */
    protected int getConcurrency() {
        // Decided by tableType, the access mode given at construction.
        return com.valsalia.concurrent.AccessModes.isWriteMode(tableType) ? ResultSet.CONCUR_UPDATABLE
                : ResultSet.CONCUR_READ_ONLY;
    }

    protected void releaseObject(Object one){
        if(handle != null)
        	handle.releaseKey(one);
    }

    protected void finalize()
        throws SQLException
    {
        // Releases the handle whatever the open count, then drops the session.
        resetOpenCount();
        session = null;
    }

    protected void closeHandle(int mode)
        throws SQLException
    {
        // The handle is taken out under the lock but released outside it, so release and the
        // session callback run without holding handleLock.
        TableHandle toRelease = null;
        synchronized(handleLock)
        {
        	// Example: a table opened twice keeps its handle after the first call (count 1) and
        	// gives it up on the second (count 0).
        	openCount--;
            if(openCount > 0)
                return;
            if(handle != null)
            {
                toRelease = handle;
                handle = null;
            }
        }
        if(toRelease != null)
            try
            {
                // The handle is told of this table's change before it is released with the table's
                // type and the caller's mode.
                toRelease.handleChange(this);
                toRelease.release(tableType, mode);
            }
            finally
            {
                // For a table with a session, event 301 is sent even when release throws.
                if(session != null)
                    session.connection.doTransaction(301, this);
            }
    }

    /**
     * Tells the table this session table is about to change it; the option is not used.
     */
    protected void applyHandleChange(int opt) throws SQLException {
        requireHandle().onEvent(this);
    }

    public void flushBuffers() {
        clearCache();
    }

    public void discardBuffers() {
        clearCache();
    }

    protected int indexOfName(ResultSetBase base, String columnName)
        throws SQLException
    {
        return requireHandle().getColumnIndex(base, columnName);
    }

    protected FieldDescriptor openIndex(ResultSetBase rs, int columnIndex)
        throws SQLException
    {
        return requireHandle().getColumnValue(rs, columnIndex, ownerName);
    }

    protected abstract void onCursorOpen(RowData rowData);

    protected abstract boolean matchKey(Object obj, byte abyte0[])
        throws SQLException;

    protected abstract boolean matchKeyCached(Object obj, byte abyte0[])
        throws SQLException;

    protected abstract void clearCache();

    /**
     * Subclasses may override this; 2000 is the fallback size.
     */
    protected int getDefaultCacheSize()
    {
        return 2000;
    }

    /**
     * Returns one Binding per distinct filter and reuses it across BlockCache objects that render
     * to the same text; the first call also creates the holder that every binding is registered
     * with.
     */
    public synchronized Binding getTempIndex(BlockCache blockcache)
        throws SQLException
    {
        // The holder and cache are created once, and looked up, under this object's lock.
        if(tempIndexHolder == null)
        {
            tempIndexHolder = new SqlFunctions(this, 0);
            tempIndexCache = new HashTable();
        }
        // The first lookup uses the BlockCache object itself as the key.
        Binding tie = (Binding)tempIndexCache.get(blockcache);
        if(tie == null)
        {
            // The text key is rawData rendered as SQL, followed by " AND " and the rendered extra
            // when there is one, so two BlockCache objects with equal conditions share a key.
            StringBuffer ekey = new StringBuffer();
            ExpressionUtil.appendValue(ekey, blockcache.rawData);
            if(blockcache.extra != null)
            {
                ekey.append(" AND ");
                ExpressionUtil.appendValue(ekey, blockcache.extra);
            }
            String cacheKey = ekey.toString();
            tie = (Binding)tempIndexCache.get(cacheKey);
            if(tie != null)
            {
                // A hit found by text is also recorded under this BlockCache so its next lookup
                // succeeds by object.
                tempIndexCache.put(blockcache, tie);
            } else
            {
                String filterText = ExpressionUtil.toSqlString(blockcache.rawData);
                Object filterExpr = SqlParser.parseExpression(1, filterText, cacheSettings.poolSize, cacheSettings.defaultOwner);
                // Without extra, the parsed filter is wrapped directly; with extra, a DiskBinding
                // carries both the filter and the extra condition, each parsed separately.
                if(blockcache.extra == null)
                {
                    tie = SqlFunctions.wrapListener(4, filterExpr);
                } else
                {
                    DiskBinding eid = SqlFunctions.createListener(4, filterText, filterExpr, cacheSettings);
                    if(blockcache.extra != null)
                    {
                        eid.expressionSpec.sqlText = ExpressionUtil.toSqlString(blockcache.extra);
                        eid.expressionSpec.parsedExpr = SqlParser.parseExpression(1, eid.expressionSpec.sqlText, cacheSettings.poolSize, cacheSettings.defaultOwner);
                    }
                    tie = eid;
                }
                // The new binding is registered and added to the holder's listeners before both
                // cache entries are stored.
                EntryFactory.registerIndex(tempIndexHolder.handler, this, "temporary index", tempIndexHolder, tie, tie.getExpression(), tie.getCondition());
                tempIndexHolder.listeners.add(tie);
                tempIndexCache.put(blockcache, tie);
                tempIndexCache.put(cacheKey, tie);
            }
        }
        return tie;
    }
}
