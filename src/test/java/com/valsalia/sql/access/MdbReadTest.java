package com.valsalia.sql.access;

import com.healthmarketscience.jackcess.Database;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * Reads every column type back from an Access 2000 (Jet4) .mdb file.
 */
public class MdbReadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEveryColumnTypeOfAnAccess2000File() throws Exception {
        File file = new File(folder.getRoot(), "types.mdb");
        String[] ids = AccessFiles.create(file, Database.FileFormat.V2000);
        AccessFiles.readBack(file, ids, AccessPage.LEVEL_ONE);
    }
}
