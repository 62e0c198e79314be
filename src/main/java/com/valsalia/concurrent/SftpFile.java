package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.sql.SQLException;

public class SftpFile extends FileBase{
  SftpLocator info;

  /**
   * Description: constructor of SftpFile.
   */
  protected SftpFile(String path, final String extension, final CacheSettings cs){
    if (path != null) {
      // The extension is appended unless the path already ends with "." plus extension and has a
      // name before it. For example "xyz" becomes "xyz.jar", but ".jar" alone also gets it.
      if ( (extension != null) && (extension.length() != 0) &&
           ( (path.toLowerCase().endsWith("." + extension.toLowerCase()) && path.length() > extension.length() + 1) == false)) { //"xyz"->"xyz.jar"
        path = path + "." + extension;
      }
      else {
        // A trailing slash is dropped only when no extension was appended.
        if (path.charAt(path.length() - 1) == '/') {
          path =  path.substring(0, path.length() - 1);
        }
      }
    }

    this.filePath =  path;
    this.info = new SftpLocator(path);

    //keep only the last path segment
    String name = this.info.path;
    if (name != null) {
      final int slash  =  name.lastIndexOf('/');
      if (slash >= 0) {
        name = name.substring(slash + 1);
      }
    }
      init(this, name, extension, cs);
  }


    protected BlockLock loadContent(boolean create) throws SQLException {
    	// Content is reloaded when none is held or when the held disk copy reports itself invalid.
    	if (this.info.stream == null || (this.info.stream instanceof DiskFile && !this.info.stream.isValid()) ){
    		SftpConnection other = null;
    		try{
                other = SftpConnection.obtain(this);
                final com.jcraft.jsch.ChannelSftp sftp = other.borrowChannel();
            try {
              InputStream is = sftp.get(this.info.path);
              this.info.stream = ArchiveBase.read(is, this.getSettings());
              is.close();
              // The channel is returned for reuse only after a successful transfer. On errors it
              // is disconnected instead.
              other.returnChannel(sftp);
            }
            catch (com.jcraft.jsch.SftpException sex) {
              // A missing remote file is told apart from other errors by the no-such-file status
              // or the "not found" text of the exception. It then marks the locator writable and
              // creates new content only when create is set.
              if (sex.id == com.jcraft.jsch.ChannelSftp.SSH_FX_NO_SUCH_FILE || sex.toString().indexOf("not found") >= 0) {
                this.info.writable = true;
                if (create) {
                  this.info.stream = SourceFactory.createWorkFile("HXTT", this.getSettings());
                  other.returnChannel(sftp);
                }
                else {
                  sftp.disconnect();
                  throw SQLState.SQLException(null, sex, 393216);
                }

              }
              else {
                sftp.disconnect();
                throw SQLState.SQLException(null, sex, 393216);
              }
            }
            catch (java.io.IOException ioex) {
                sftp.disconnect();
                throw SQLState.SQLException(null, ioex, 393216);
            }
    		}finally{
    			// The session is always released, even when loading fails.
    			HandleReleaser.release(other, this.getSettings());
    		}
    	}
      return this.info.stream;
    }

    protected java.io.InputStream openInputStream() throws SQLException {
      this.loadContent(false);
      DataBuffer db;
      // Disk and buffer sources stream themselves. Any other content is assumed to be a memory
      // file and is read from its buffer.
      if(this.info.stream instanceof DiskFile||this.info.stream instanceof BufferSource){
        return this.info.stream.openInputStream();
      }else{
          db = ((MemoryFile)this.info.stream).getContent();
          return new BufferInputStream(db);
      }
    }
  /**
   * Returns length of the file.
   * @return length of the file
   */
  public long getLength(){
    this.fetchAttributes();
    return info.getLength();
  }

  /**
   * Returns last modified timestamp of the file in milliseconds.
   * @return last modified timestamp in milliseconds
   */
  public long getLastModified() {
    this.fetchAttributes();
    return info.getLastModified();
  }

  /**
   * Indicates if the receiver is archive.
   * @return always false
   */
  public boolean  isArchive(){
    return false;
  }

  /**
   * Return file type.
   * @return file type, 2 for a directory
   */
  protected int getType() {
    this.fetchAttributes();
    return info.getType();
  }

  private void fetchAttributes(){
    // Attributes are fetched at most once. They are skipped for a file already known to be
    // missing, which is marked writable.
    if(this.info.attrs==null){
      if(!info.writable){
        SftpConnection hr = null;
        try{
          try{
            hr = SftpConnection.obtain(this);
            final com.jcraft.jsch.ChannelSftp sftp = hr.borrowChannel();
            try {
              info.attrs = sftp.lstat(info.path);
              hr.returnChannel(sftp);
            }
            catch (com.jcraft.jsch.SftpException sex) {
              if (sex.id == com.jcraft.jsch.ChannelSftp.SSH_FX_NO_SUCH_FILE || sex.toString().indexOf("not found") >= 0) {
                this.info.writable = true;
                hr.returnChannel(sftp);
              } else {
                sftp.disconnect();
                SQLException sqle = SQLState.SQLException(null, sex, 393216);
                throw sqle;
              }
            }
          }finally{
          	HandleReleaser.release(hr, this.getSettings());
          }
        }catch(SQLException sex1){
        	//attributes stay unknown
        }
      }
    }
  }

  /**
   * Lists this sftp directory.
   * @return the names in the directory, or null when this is not a directory
   */
  public String[] list() throws SQLException{
    // Only a directory, file type 2, is listed.
    if(this.getType()==2){
      SftpConnection hr = null;
      try{
        hr = SftpConnection.obtain(this);
        final com.jcraft.jsch.ChannelSftp sftp = hr.borrowChannel();
        java.util.Vector vector = null;
        try {
          vector = sftp.ls(info.path);
          hr.returnChannel(sftp);
        }
        catch (com.jcraft.jsch.SftpException sex) {
          sftp.disconnect();
          SQLException sqle = SQLState.SQLException(null, sex, 393216);
          throw sqle;
        }
        String[] names = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
         final com.jcraft.jsch.ChannelSftp.LsEntry entry = (com.jcraft.jsch.ChannelSftp.LsEntry)vector.get(i);
         names[i] = entry.getFilename();
        }
        return names;
      }finally{
        HandleReleaser.release(hr, this.getSettings());
      }
    }
    return null;
  }

  /**
   * Opens a file relative to this one.
   * @param filename lock name
   * @param dotSuffix extension added when the name lacks it, or null
   * @return the opened lock
   */
  public BlockLock resolve(final String filename, final String dotSuffix) throws SQLException{
    final int protocol = pathKind(filename);
    switch(protocol){
      // A "_memory_" name with text after the separator opens that named memory file. Otherwise it
      // opens with a null name.
      case 1:return MemoryFile.get(true, filename.length()>"_memory_".length()+1 ? (filename.substring("_memory_".length()+1)) : null, dotSuffix, this.getSettings());
      case 2:case 3:case 4:case 5:case 6:return UrlFile.open(protocol, filename, dotSuffix, this.getSettings());
      default:if(super.isArchive()){
         return ArchiveFile.lookup(this, filename, dotSuffix);
      }else{
        String newFileName = filename;
        if(this.filePath!=null){
          // Relative names are resolved under this file's path and opened with protocol 2.
          newFileName = this.filePath + '/' + filename;
        }
        return UrlFile.open(2, newFileName, dotSuffix,  this.getSettings());
      }
    }
  }
   
  /**
   * Return parent file of this sftp file.
   * @return parent file of this sftp file
   */
  public BlockLock getParent() throws SQLException{
    String newPath = this.filePath;
    if(this.filePath!=null){
      final int i = this.filePath.lastIndexOf('/');
      // A slash at index 0 or no slash at all means there is no parent, so the parent path becomes
      // null.
      if(i>0){
        newPath = this.filePath.substring(0, i);
      }else{
        newPath = null;
      }
    }
    return UrlFile.open(2, newPath, null, this.getSettings());
  }
      
  /**
   * Open a new lock as sibling of this one.
   * @param siblingFileName file name of a sibling as of this one
   * @param dotSuffix extension added when the name lacks it, or null
   * @return a file as sibling of this SFTP file
   */
  public BlockLock createSibling(String siblingFileName, final String dotSuffix) throws SQLException{
    if(this.filePath!=null){
      final int i = this.filePath.lastIndexOf('/');
      // Without a parent directory the sibling name is used unchanged.
      if(i>0){
        final String parentPath = this.filePath.substring(0, i);
        siblingFileName = parentPath + '/' + siblingFileName;
      }
    }
    final BlockLock table = UrlFile.open(2, siblingFileName, dotSuffix, this.getSettings());
    return table;
  }
  
  /**
   * Disallow to create a new file in this sftp file.
   */
  public BlockLock createTempSibling(String filename, final String dotSuffix)throws SQLException{
    throw SQLState.SQLException("Sftp file is readonly now", 40960);
  }    

  /**
   * Disallow to delete this sftp file.
   */
  public boolean delete()throws SQLException{
     throw SQLState.SQLException("Sftp file is readonly now", 40960);
  }
  
  /**
   * Disallow to make any new directories.
   */
  public boolean mkdirs()throws SQLException{
     throw SQLState.SQLException("Sftp file is readonly now", 40960);
  }
  
    /**
     * Disallow to add a new entry to this archive.
     * @param lock a lock
     */
  public boolean addEntry(BlockLock lock)throws SQLException{
     throw SQLState.SQLException("Sftp file is readonly now", 40960);
  }    
}
