package com.valsalia.sql.access;

import com.healthmarketscience.jackcess.Database;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * Reads every column type back from Access 2007 and 2010 (ACE) .accdb files.
 */
public class AccdbReadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEveryColumnTypeOfAnAccess2007File() throws Exception {
        File file = new File(folder.getRoot(), "types.accdb");
        String[] ids = AccessFiles.create(file, Database.FileFormat.V2007);
        AccessFiles.readBack(file, ids, AccessPage.LEVEL_TWO);
        // Access 2010 files (version 3) have the same layout
        File file2010 = new File(folder.getRoot(), "types2010.accdb");
        AccessFiles.readBack(file2010, AccessFiles.create(file2010, Database.FileFormat.V2010), AccessPage.LEVEL_THREE);
    }
}
