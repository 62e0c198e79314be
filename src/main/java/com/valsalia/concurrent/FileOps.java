package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import jcifs.smb.SmbFile;

/**
 * Static helpers for SMB file operations.
 */
class FileOps {

    /**
     * Returns the length of the file.
     */
    protected static long getLength(Object file) throws SQLException {
        // Every helper casts its argument to SmbFile, so any other type fails with
        // ClassCastException; IOException becomes SQLException with one shared code.
        try {
            return ((SmbFile)file).length();
        } catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }

    /**
     * Create the specified file.
     */
    protected static void createFile(Object file) throws SQLException {
        try {
            ((SmbFile)file).createNewFile();
        } catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }

    /**
     * Delete the specified file/directory.
     */
    protected static void deleteFile(Object file) throws SQLException {
        try {
            SmbFile f = (SmbFile)file;
            // jcifs lists (and so deletes) a directory only by a URL ending with '/'
            if (f.isDirectory() && !f.getPath().endsWith("/")) {
                f = new SmbFile(f.getPath() + "/");
            }
            f.delete();
        } catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }
    /**
     * Determine if the specified file is a file or a directory.
     *
     * @return  <code>1</code> for a file, <code>2</code> for a directory or
     *          a null file, <code>-1</code> otherwise and <code>3</code>
     *          on an I/O error.
     */
    protected static int getType(Object file) {
       SmbFile f = (SmbFile) file;
       try {
            // A null file is reported as a directory (2) before any I/O is tried.
            if (f == null) {
                return 2;
            }
            if (f.isFile()) {
                return 1;
            }
            else if (!f.isDirectory()) {
                // A path that is neither a file nor a directory gives -1.
                return -1;
            }
            else {
                return 2;
            }
        } catch (IOException ex){
            // An I/O error is returned as 3 rather than thrown, so callers must check for it.
            return 3;
        }
    }

    /**
     * List the children of this object if it is a directory.
     *
     * @throws SQLException  If there was an I/O problem listing the path.
     */
    protected static String[] list(Object file, String p1)
            throws SQLException {
        try {
            // The branch depends on p1, not file: without a trailing slash a new SmbFile for p1 +
            // "/" is listed and file is not used.
            if (p1.endsWith("/")) {
                return ((SmbFile)file).list();
            } else {
                // list with a trailing slash
                return new SmbFile(p1+"/").list();
            }
        } catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }

    /**
     * Create all directories for the specified file.
     *
     * @param file
     * @throws SQLException If the file cannot be created
     */
    protected static void mkdirs(Object file) throws SQLException {
        try {
            ((SmbFile)file).mkdirs();
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }


    /**
     * Rename the specified file.
     */
    protected static void rename(Object file, Object p2)
        throws SQLException
    {
        try {
            ((SmbFile)file).renameTo((SmbFile)p2);
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }

    /**
     * Open a lock.
     */
    protected static SmbLock openLock(
            Object file, int postion, int size)
            throws SQLException {
        return new SmbLock( (SmbFile)file, postion, size);
    }

    protected static SmbFile newFile(String urlString)
            throws SQLException {
        try {
            // Only builds the SmbFile; a malformed URL surfaces as an IOException and so as
            // SQLException.
            return new SmbFile(urlString);
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }

    protected static InputStream openInputStream(Object file) throws SQLException {
        try {
            return ((SmbFile)file).getInputStream();
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }

    }

    protected static long getLastModified(Object file) throws SQLException {
        try {
            return ((SmbFile)file).lastModified();
        } catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }


  protected static boolean exists(Object file) throws SQLException {
    try {
      return ((SmbFile) file).exists();
    } catch (IOException ex) {
      throw SQLState.SQLException(ex.toString(), 393216);
    }
  }

  /**
   * Opens the storage of the file; modes 0-3 read and write.
   */
  protected static EntryReader openReader(Object file, int mode, int timeout) throws SQLException {
    // jcifs keeps one open file id, with its access, per SmbFile, and UrlFile shares the objects
    // by path: a storage that only reads opens an object of its own, so that a later writer of
    // the shared one doesn't get the read-only id
    if (!AccessModes.isWriteMode(mode)) {
      // Write modes keep the shared object; every other mode gets a fresh SmbFile on the same
      // path.
      file = newFile(((SmbFile) file).getPath());
    }
    return new SmbRandomAccessStorage((SmbFile) file, mode, timeout);
  }

  protected static boolean isWritable(Object file) throws SQLException {
    try {
      return ((SmbFile) file).canWrite();
    } catch (IOException ex) {
      throw SQLState.SQLException(ex.toString(), 393216);
    }
  }
}
