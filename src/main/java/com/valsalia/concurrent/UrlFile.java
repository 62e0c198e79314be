/*
 * Represents a file reached through a URL and picks a backend by an integer type fixed at
 * construction. Type 6 hands most operations to FileOps through a handle from loadRaw, while other
 * types download the whole resource into a DataBuffer through loadContent and serve reads from it.
 * Both loaders fill the per-instance cached field and share results with other instances through
 * the static cache list. The static open method is the entry point: it runs one-time library
 * checks, splits off a root directory and resolves the rest against it. FTP URLs carrying ';mode='
 * options are fetched by a small FTP client in this class (downloadFtp, retrieveFile and their
 * helpers) instead of URLConnection.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class UrlFile extends FileBase
{
    /**
     * Backend selector fixed at construction; code 6 routes calls to FileOps and any other value
     * takes the download path.
     */
    private final int type;
    /**
     * Holds either a DataBuffer (download path) or the FileOps handle (type 6), filled lazily by
     * loadContent or loadRaw; once set it is reused for the life of the instance, so content is
     * fetched at most once per instance.
     */
    private Object    cached;
    /**
     * Shared by all instances; the loaders look a path up here to adopt another instance's cached
     * object instead of downloading or opening it again.
     */
    static ObjectList
                      cache                  = new ObjectList();

    /**
     * Each flag starts true and is cleared by open only after its check succeeds, so a failing
     * check is repeated on the next call.
     */
    private static boolean sambaChecked=true,sftpChecked=true,sslChecked=true;
    /**
     * Bit masks for flags: the first three come from the FTP ';mode=' and ';detectsize=' options
     * parsed in the constructor, and FTP_RETRIEVE is added by downloadFtp so that retrieveFile
     * issues SIZE and RETR.
     */
    private final static int MODE_APPEND=0x1,MODE_PRELOAD=0x2,DETECT_SIZE=0x8,FTP_RETRIEVE=0x10; 
    
	
    /**
     * Builds a reader with the given mode and the timeout from cs: type 6 opens a reader over the
     * FileOps handle, any other type wraps the fully downloaded buffer, so the whole resource is
     * loaded before the first read.
     */
    protected static EntryReader create( UrlFile file, int mode, CacheSettings cs ) throws SQLException
    {
        switch ( file.type )
        {
        case 6: // SMB
            return FileOps.openReader( file.loadRaw(), mode, cs.timeout );
        default:
            return new BufferedFileHandle( file.getName(), file.loadContent(), mode, cs.timeout );
        }
    }

 /**
  * Option bits for this instance; stays 0 unless a type 5 URL carries options, and a MODE_APPEND
  * or MODE_PRELOAD bit is what sends loadContent to downloadFtp.
  */
 private int flags;
    private UrlFile( int type, String url, String anotherUrl, CacheSettings d )
    {
        this.type = type;
        switch ( type )
        {
        case 5: // FTP: options after ';' select the transfer mode and size detection
            int i = url.indexOf(";");
            if (i >= 0) {
                String options = url.substring(i+1).toLowerCase();
                url = url.substring(0, i);
                int j,k;
                // Needs at least 11 characters from 'mode=', the key plus six more; only the first
                // letter of the value is tested, 'a' for MODE_APPEND and 'p' for MODE_PRELOAD.
                // Without a usable mode option the switch breaks here, so detectsize is then
                // ignored.
                if ((j = options.indexOf("mode="))<0 || options.length() - j < 11) {
                    break;
            	}
                if (options.charAt(j+5) == 'a') {
                	flags|=MODE_APPEND;
                }
                else if (options.charAt(j+5) == 'p') {
                	flags|=MODE_PRELOAD;
                }
                // Needs 12 characters from 'detectsize=' and tests only the letter after '='. In
                // the example k is 13 and the character at 24 is 't', so DETECT_SIZE is set
                // alongside MODE_PRELOAD.
                if ((k = options.indexOf("detectsize="))<0 || options.length() - k < 12) {
                    break;
            	}
                if (options.charAt(k+11) == 't') {
                	flags|=DETECT_SIZE;
                } 
            }
            break;
        }
        if ( url != null && anotherUrl != null && anotherUrl.length() != 0 )
        {
            if ( !url.toLowerCase().endsWith("." + anotherUrl.toLowerCase()) ||  url.length() <= anotherUrl.length()+1 )
            {
            	if ( url.indexOf('?')<=0 ) {
            		url = url + "." + anotherUrl;
            	}
            }
        }
        // filePath keeps the full URL, including any appended extension, while the name passed to
        // init is only the part after the last '/'.
        this.filePath = url;
        String s = url;
        if ( s != null )
        {
            int j = s.lastIndexOf('/');
            if ( j >= 0 )
            {
                s = s.substring(j + 1);
            }
        }
        init( this, s, anotherUrl, d );
    }

    /**
     * Type 6 streams from the FileOps handle; other types read from the in-memory buffer, which
     * triggers the full download on first use.
     */
    protected InputStream openInputStream() throws SQLException
    {
        switch ( type )
        {
        case 6: // SMB
            return FileOps.openInputStream( loadRaw() );
        default:
            DataBuffer db = loadContent();
            return new BufferInputStream( db );
        }
    }

    /**
     * Load failures report length 0 instead of throwing; the second loadContent call returns the
     * already cached buffer rather than downloading again.
     */
    public long getLength( )
    {
        try
        {
            switch ( type )
            {
            case 6: // SMB
                return FileOps.getLength( loadRaw() );
            default:
                return loadContent() == null ? 0 : loadContent().length();
            }
        }
        catch ( SQLException ex )
        {
            return 0;
        }
    }

    /**
     * Only type 6 reports a modification time; downloaded types return 0 without loading anything.
     */
    public long getLastModified( )
    {
        try
        {
            switch ( type )
            {
            case 6: // SMB
                return FileOps.getLastModified( loadRaw() );
            default:
                return 0;
            }
        }
        catch ( SQLException ex )
        {
            return 0;
        }
    }

    /**
     * SMB files can be written when the share allows it; the other URL files are read-only.
     */
    public boolean canWrite( )
    {
        try
        {
            return type == 6 && FileOps.isWritable( loadRaw() );
        }
        catch ( SQLException ex )
        {
            return false;
        }
    }

    /**
     * Only type 6 can report existence; other types return false without any network access, so
     * this cannot probe an HTTP or FTP resource.
     */
    public boolean exists( )
    {
        try
        {
            switch ( type )
            {
            case 6: // SMB
                return FileOps.exists( loadRaw() );
            default:
                return false;
            }
        }
        catch ( SQLException ex )
        {
            return false;
        }
    }

    /**
     * When loading fails for type 6, control continues into the default case and returns the same
     * value 3 as the other types.
     */
    protected int getType( )
    {
        switch ( type )
        {
        case 6: // SMB
            try
            {
                return FileOps.getType( loadRaw() );
            }
            catch ( SQLException ex )
            {
            }
        default:
            return 3;
        }
    }

    /**
     * Only type 6 can enumerate entries; null means listing is unsupported rather than an empty
     * directory.
     */
    public String[ ] list() throws SQLException
    {
        switch ( type )
        {
        case 6: // SMB
            return FileOps.list( loadRaw(), filePath );
        default:
            return null;
        }
    }


    /**
     * Resolves a name by the kind pathKind reports: kind 1 goes to MemoryFile, kinds 2 to 6 are
     * opened as absolute with that kind, and anything else is looked up inside this archive or
     * appended to filePath with '/' and opened with this file's own type.
     */
    public BlockLock resolve( String file, String extension ) throws SQLException
    {
        int tp = pathKind( file );
        switch ( tp )
        {
        case 1: // in-memory file
            // The memory name is whatever follows '_memory_' and one separator character: 'x' from
            // '_memory_/x', while a bare '_memory_' or '_memory_/' passes null.
            return MemoryFile.get( true, file.length()>"_memory_".length()+1 ? file.substring("_memory_".length()+1) : null, extension, getSettings() );
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return open( tp, file, extension, getSettings() );
        default:
            if ( isArchive() )
            {
                return ArchiveFile.lookup( this, file, extension );
            }
            else
            {
                if ( filePath != null )
                {
                    file = filePath + '/' + file;
                }
                return open( type, file, extension, getSettings() );
            }
        }
    }
    
    public BlockLock getParent( ) throws SQLException
    {
        String file = filePath;
        if ( filePath != null )
        {
            int i = filePath.lastIndexOf('/');
            if ( i > 0 )
            {
                file = filePath.substring(0,i);
            }
            else
            {
                file = null;
            }
        }
        return open( type, file, null, getSettings() ); 
    }

    public BlockLock createSibling( String file, String extension ) throws SQLException
    {
        if ( filePath != null )
        {
            int i = filePath.lastIndexOf('/');
            if ( i > 0 )
            {
                file = filePath.substring(0,i) + '/' + file;
            }
        }
        return open( type, file, extension, getSettings() );
    }

    /**
     * For type 6, probes prefix1000.suffix through prefix9999.suffix in the same directory and
     * creates and returns the first one that does not exist; once all 9000 candidates exist it
     * throws.
     */
    public BlockLock createTempSibling( String prefix, String suffix ) throws SQLException
    {
        switch ( type )
        {
        case 6: // SMB
            for ( int i=1000; i<=9999; i++ )
            {
                BlockLock obj = createSibling( prefix + i + "." + suffix, suffix );
                if ( !obj.exists() )
                {
                    // loadRaw on the new sibling creates or adopts its FileOps handle before the
                    // file is created on the share.
                    FileOps.createFile( ((UrlFile)obj).loadRaw() );
                    return obj;
                }
            }
            throw SQLState.SQLException("Failed to create a temporary file in "+getParent(), 393216 );
        default:
            throw SQLState.SQLException("url file is readonly now", 40960 );
        }
    }

    /**
     * Type 6 delegates to FileOps and reports true when no exception is thrown; every other type
     * throws, as delete and renameTo below also do.
     */
    public boolean mkdirs() throws SQLException
    {
        switch ( type )
        {
        case 6: // SMB
            FileOps.mkdirs( loadRaw() );
            return true;
        default:
            throw SQLState.SQLException("url file is readonly now", 40960 );
        }
    }

    public boolean delete() throws SQLException
    {
        switch ( type )
        {
        case 6: // SMB
            FileOps.deleteFile( loadRaw() );
            return true;
        default:
            throw SQLState.SQLException("url file is readonly now", 40960 );
        }
    }

    public boolean renameTo( BlockLock dest ) throws SQLException
    {
        switch ( type )
        {
        case 6: // SMB
            // dest must be a UrlFile; both handles come from loadRaw, so each side is created or
            // taken from the shared cache first.
            FileOps.rename( loadRaw(), ((UrlFile)dest).loadRaw() );
            return true;
        default:
            throw SQLState.SQLException("url file is readonly now", 40960 );
        }
    }

    private InputStream openUrlConnection( String url ) throws IOException,SQLException
    {
        // Opens a plain URLConnection with user interaction disabled and input enabled; the
        // handler registered for the URL's scheme decides the protocol.
        URLConnection urlconn = new URL(url).openConnection();
        urlconn.setAllowUserInteraction(false);
        if (!urlconn.getDoInput()) urlconn.setDoInput(true);
        urlconn.connect();
        return urlconn.getInputStream();
    }

    /**
     * Returns the downloaded content, fetched once per instance: first from this instance's cached
     * field, then from another instance in the shared cache for the same path, and only then from
     * the network.
     */
    private DataBuffer loadContent() throws SQLException
    {
        if ( cached == null )
        {
            // A hit copies the other instance's object and also registers this instance, so either
            // can serve later lookups; this branch adds without trimming the list.
            int i = cache.indexOf( filePath );
            if ( i >= 0 )
            {
                UrlFile u = (UrlFile)cache.get(i);
                cached = u.cached;
                cache.add( this );
            }
            else
            {
                try
                {
                    // Only URLs whose options set MODE_APPEND or MODE_PRELOAD use the FTP client;
                    // all others, including FTP URLs without options, go through URLConnection.
                    if ( (flags&MODE_APPEND)!=0 || (flags&MODE_PRELOAD)!=0 )
                    {
                        cached = downloadFtp( filePath, getSettings(), flags );
                    }
                    else
                    {
                        InputStream inputStream  = null;
                        try
                        {
                            inputStream = this.openUrlConnection( filePath );
                        }
                        catch ( FileNotFoundException ex )
                        {
                            // On a missing resource, retries once with the extension altered: if
                            // the URL ends with the extension exactly, that tail is lowercased,
                            // otherwise the tail of the same length is replaced by the extension
                            // as given. Example: '.../DATA.CSV' with extension 'CSV' retries
                            // '.../DATA.csv'. If the retry also fails, the original exception is
                            // rethrown.
                            String ext = getExtension();
                            if ( ext == null ) throw ex;
                            String file1 = filePath.substring(0,filePath.length()-ext.length());
                            String file2 = filePath.substring(filePath.length()-ext.length());
                            if ( file2.equals(ext) )
                            {
                                ext = file2.toLowerCase();
                            }
                            try
                            {
                                inputStream  = this.openUrlConnection(file1+ext);
                            }
                            catch ( FileNotFoundException ex2 )
                            {
                                throw ex;
                            }
                        }
                        // Copies the stream into the buffer in 4096-byte chunks at increasing
                        // offsets until read returns zero or less.
                        DataBuffer fileBuf = new DataBuffer( getSettings(), 8388608 );
                        int readbytes;
                        byte[ ] buf = new byte[4096];
                        long pos = 0;
                        while ( ( readbytes = inputStream.read( buf, 0, buf.length ) ) > 0 )
                        {
                            fileBuf.write( pos, buf, 0, readbytes );
                            pos += readbytes;
                        }
                        cached = fileBuf;
                    }
                    // A list with more than 50 entries loses the entry at index 50 before this
                    // instance is added, so additions here leave the size unchanged once it
                    // exceeds 50.
                    if ( cache.size() > 50 ) cache.remove(50);
                    cache.add( this );
                }
                catch ( IOException ex )
                {
                    // Network and read errors surface as SQLException with code 393216 and the
                    // IOException as cause; cached stays null, so the next call tries again.
                    throw SQLState.SQLException( null, ex, 393216 );
                }
            }
        }
        return (DataBuffer) cached;
    }

    /**
     * Same shared caching as loadContent, but holds the handle returned by FileOps.newFile instead of
     * downloaded bytes.
     */
    private Object loadRaw() throws SQLException
    {
        if ( cached == null )
        {
            int i = cache.indexOf( filePath );
            if ( i >= 0 )
            {
                UrlFile u = (UrlFile)cache.get(i);
                cached = u.cached;
                cache.add( this );
            }
            else
            {
                // A miss creates a new handle for filePath and registers this instance under the
                // same trimming rule as loadContent.
                cached = FileOps.newFile( filePath );
                if ( cache.size() > 50 ) cache.remove(50);
                cache.add( this );
            }
        }
        return cached;
    }

    /**
     * Checks that the optional library for the type can be loaded, then builds the object: type 2
     * gives SftpFile, every other type a UrlFile. When rootPrefixLength reports a root of p
     * characters, the root becomes the base object with no extension, and the rest after index p
     * is resolved against it with the extension; a URL with nothing after the root returns the
     * root itself.
     */
    public static BlockLock open( int urlFileType, String url, String extension, CacheSettings d ) throws SQLException
    {
        if ( sambaChecked && urlFileType == 6 )
        {    
            try
            {
                // Class.forName only checks that the SMB classes can be loaded; the flag is
                // cleared afterwards so later calls skip the check.
                Class.forName("jcifs.smb.SmbFile");
                sambaChecked=false;
            }
            catch ( Exception ex )
            {
                throw SQLState.SQLException( "For SAMBA support, you should download http://www.vendor.example/test/jcifs.jar package.", 393216 );
            }
        }
        if ( sftpChecked && urlFileType == 2 )
        {
            try
            {
                Class.forName("com.jcraft.jsch.JSch");
                sftpChecked=false;
            }
            catch ( Exception ex )
            {
            	// The suggested library in the message depends on SQLState.currentVMVersion being
            	// below 13.
            	if (SQLState.currentVMVersion<13){
            		throw SQLState.SQLException( "For SFTP support, you should download http://www.vendor.example/test/jschme.jar package.", 393216 );		
            	}
                throw SQLState.SQLException( "For SFTP support, you should download http://www.vendor.example/test/jsch.jar package.", 393216 );
            }
        }
        // On a Sun VM with currentVMVersion below 14, sets the SSL URL handler package as a system
        // property and installs the provider by reflection; sslChecked is cleared only after both
        // succeed, and the property stays set even if the provider fails.
        if (sslChecked && urlFileType==4 && SQLState.currentVMVersion<14 && SQLState.isSunJVM())
        {
            System.setProperty( "java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            try
            {
                Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
            }
            catch ( Exception ex )
            {
                throw SQLState.SQLException( "For SSL support, you should download http://www.vendor.example/test/jsse.jar package.", 393216 );
            }
            sslChecked=false;
        }
        int p = rootPrefixLength( url );
        if ( p > 0 )
        {
            String parentFile = url.substring(0,p);
            BlockLock f;	
            if ( urlFileType==2 )
            {
                f = new SftpFile( parentFile, null, d );
            }
            else
            {
                f = new UrlFile(urlFileType, parentFile, null, d );
            }
            if ( url.length() > p+1 )
            {
                return f.resolve( url.substring(p+1), extension );
            }
            else
            {
                return f;
            }
        }
        else
        {
            if ( urlFileType==2 )
            {
                return new SftpFile( url, extension, d );
            }
            else
            {
                return new UrlFile(urlFileType, url, extension, d );
            }
        }
    }

    private static char parseHexChar( String url, int i )
    {
        // Reads the two hex digits after the '%' at index i, e.g. '%2F' yields '/'; bad digits
        // throw NumberFormatException.
        return (char)Integer.parseInt(url.substring(i+1,i+3), 16);
    }

    protected static String decodeUrl( String nam )
    {
        // Percent-decodes a URL part and combines two- and three-byte UTF-8 sequences into one
        // char; other characters, including '+', are copied unchanged.
        StringBuffer norm = new StringBuffer(); 
        char c;
        for ( int i=0; i<nam.length(); )
        {
            if ( ( c = nam.charAt(i) ) == '%' )
            {
                try
                {
                    c = parseHexChar(nam,i);
                    i+=3;
                    // A byte with the high bit set starts a multi-byte sequence chosen by its top
                    // four bits: 12 or 13 reads one more escape, 14 reads two more, anything else
                    // is rejected. Example: '%C3%A9' gives (0x03<<6)|0x29 = 0xE9, 'é'; '%E2%82%AC'
                    // gives 0x20AC, the euro sign. Continuation bytes are masked with 0x3f but not
                    // otherwise checked.
                    if ( (c&0x80) != 0 ) 
                    {
                        switch ( c >> 4 )
                        {
                        case 12:
                        case 13:
                            char char2 = parseHexChar(nam,i);
                            i+=3;
                            c = (char)((c&0x1f)<<6 | char2&0x3f);   
                            break;
                        case 14:
                            char2 = parseHexChar(nam,i);
                            i+=3;
                            char char3 = parseHexChar(nam,i);
                            i+=3;                    
                            c = (char)((c&0x0f)<<12 | (char2&0x3f)<<6 | char3&0x3f);
                            break;
                        default:
                            throw new IllegalArgumentException();
                        }
                    }
                }
                catch ( NumberFormatException ex )
                {
                    // Malformed hex is reported as IllegalArgumentException, the same type used
                    // for an unsupported lead byte.
                    throw new IllegalArgumentException();
                }
            }
            else
            {
                i++;
            }
            norm.append(c);
        }
        return norm.toString();
    }

    private static int readReplyCode(BufferedReader in) throws IOException {
        // Parses the three-digit code from the final reply line, e.g. 230 from '230 Login
        // successful'.
        return Integer.parseInt(readReply(in).substring(0, 3));
    }

    private static String readReply(BufferedReader in) throws IOException {
        // Skips continuation lines of a multi-line FTP reply and returns the first line whose
        // first three characters are digits followed by a space, such as '220 ready' after
        // '220-welcome'.
        String res;
        do {
            res = in.readLine();
        } while (!Character.isDigit(res.charAt(0))
                || !Character.isDigit(res.charAt(1))
                || !Character.isDigit(res.charAt(2)) || res.charAt(3) != ' ');
        return res;
    }

    private static int sendCommand(BufferedReader in,PrintStream out, String cmd) throws IOException {
        // Sends one command and blocks until its final reply; each command must be paired with
        // exactly one reply read, or later codes are read out of step.
        out.println(cmd);
        return readReplyCode(in);
    }

    private static boolean changeDirectory(BufferedReader in,PrintStream out, String path)
            throws IOException {
        // An empty or null path succeeds without contacting the server; any 2xx or 3xx reply to
        // CWD counts as success.
        if (path == null || path.length() == 0)
            return true;
        int code = sendCommand(in,out,"CWD " + path);
        return code >= 200 && code < 400;
    }
    private static boolean sendPortCommand(Socket socket, BufferedReader in,PrintStream out, ServerSocket ss) throws IOException {
        InetAddress sinet = ss.getInetAddress();
        if ("0.0.0.0".equals(sinet.getHostAddress())){
            sinet = socket.getLocalAddress(); 
        }
        String hst = sinet.getHostAddress();
        String ipspec = 1 + "|" + hst;

        //try EPRT cmd
        String t = "EPRT |" + ipspec + "|"
                + ss.getLocalPort() + "|";
        int code = sendCommand(in,out,t);
        if (code >= 200 && code<300){
            return true;
        }
        //try PORT cmd
        else{
            t = "PORT ";
            byte[] addr = sinet.getAddress();
            for (int i = 0; i < addr.length; i++)
                t = t + (addr[i] & 0xff) + ",";
            int port = ss.getLocalPort();
            code = sendCommand(in,out,t + ((port >>> 8) & 0xff) + ","
                    + (port & 0xff));
            if (code >= 200 && code<300){
                return true;
            }
        }
        return false;
    }
    private static Socket openPassiveSocket(Socket socket, String host, BufferedReader in,PrintStream out, int timeout)
            throws IOException {
        /* first, try EPSV */
        int code = sendCommand(in,out,"EPSV ALL");
        Socket result;
        if (code >= 200 && code < 300) {
            out.println("EPSV");
            String reply = readReply(in);
            code = Integer.parseInt(reply.substring(0, 3));
            if (code < 200 || code >= 300) {
                throw new IOException("EPSV Failed: " + reply);
            } else {
                // Takes the port between the last two '|' characters. Example: '229 Entering
                // Extended Passive Mode (|||6446|)' is cut before the final '|', then after the
                // preceding one, leaving '6446'; the connection goes to the control socket's peer
                // address, or to host if that is null.
                int port = -1;
                String sub = reply.substring(3);
                int index = sub.lastIndexOf('|');
                if (index > 0) {
                    sub = sub.substring(0, index);
                    index = sub.lastIndexOf('|');
                    if (index > 0) {
                        sub = sub.substring(index + 1);
                    }
                }
                if (index > 0) {
                    port = Integer.parseInt(sub.trim());
                    InetAddress peer = socket.getInetAddress();

                    if (peer != null) {
                        result = new Socket(peer, port);
                    } else {
                        result = new Socket(host, port);
                    }
                } else {
                    throw new IOException("EPSV Failed: " + reply);
                }
            }
        } else {
            // if that fails, try passive mode
            out.println("PASV");
            String reply = readReply(in);
            code = Integer.parseInt(reply.substring(0, 3));
            if (code < 200 || code >= 300) {
                throw new IOException("PASV Failed: " + reply);
            } else {
                // Keeps the text between the last '(' and the last ')', e.g. '192,0,2,5,19,137'
                // from '227 Entering Passive Mode (192,0,2,5,19,137)'.
                String sub = reply.substring(3);
                int index = sub.lastIndexOf(')');
                if (index > 0) {
                    sub = sub.substring(0, index);
                    index = sub.lastIndexOf('(');
                    if (index > 0) {
                        sub = sub.substring(index + 1);
                    }
                }

                if (index > 0) {
                    int val = 0;
                    String req = sub;
                    String p1;
                    int portInd = 0;
                    String host1 = "";
                    // four address parts followed by two port bytes
                    int i = 0;
                    // Splits on commas, skipping empty fields: the first four fields are joined
                    // with dots as the host and the last two form the port as high*256+low, here
                    // 19*256+137 = 5001. Exactly six fields and a positive port are required.
                    while (index >= 0) {
                        if ((index = req.indexOf(',', val)) > val)
                            p1 = req.substring(val, index);
                        else if (index < 0 && val < req.length())
                            p1 = req.substring(val);
                        else
                            p1 = null;
                        if (p1 != null) {
                            if (i == 0) {
                                host1 = p1;
                            } else if (i < 4) {
                                host1 = host1 + "." + p1;
                            } else {
                                portInd = portInd * 256 + Integer.parseInt(p1);
                            }
                            i++;
                        }
                        val = index + 1;
                    }
                    int port = portInd;
                    if (i != 6 || port <= 0) {
                        throw new IOException("PASV Failed: " + reply);
                    }
                    result = new Socket(host1, port);
                } else {
                    throw new IOException("PASV Failed: " + reply);
                }
            }
        }
        if (timeout < 0){
            timeout = 120000;
        }
        result.setSoTimeout(timeout);
        return result;
    }
    /**
     * Sets up the data connection and, when FTP_RETRIEVE is set, starts the transfer; size is an
     * out-parameter that receives the SIZE reply when DETECT_SIZE is set. MODE_APPEND selects
     * active mode, with a listening socket on an ephemeral port and a backlog of 1 announced
     * before RETR and accepted only after it; otherwise a passive socket is connected before RETR.
     */
    private static Socket retrieveFile(long[] size, int flag,String root, Socket socket, String host, BufferedReader in,PrintStream out, int timeout)
            throws IOException {
        /* setup the data connection */
        Socket result=null;
        ServerSocket data=null;
        if ((flag&MODE_APPEND)!=0){
            data = new ServerSocket(0, 1);
            if (!sendPortCommand(socket, in,out,data)){
                throw new IOException("Failed to open a data socket for ftp active mode");
            }
        }
        else{
            result = openPassiveSocket(socket, host, in,out,timeout);
        }
        if ((flag&FTP_RETRIEVE)!=0){
            if (( flag&DETECT_SIZE ) != 0 )
            {
                // A reply such as '213 1234' stores 1234 in size[0]; a non-2xx reply leaves it at
                // its initial value.
                out.println("SIZE " + root);
                String subbedFileName2 = readReply(in);
                int i = Integer.parseInt(subbedFileName2.substring(0, 3));
                if ( i >= 200 && i < 300 && subbedFileName2.length() > 4 )
                {
                    size[0] = Long.parseLong(subbedFileName2.substring(4));
                }
            }

            // RETR with the full path is tried first; a reply outside 1xx makes the code walk the
            // directories with CWD and fetch the bare file name instead.
            int code = sendCommand(in,out,"RETR " + root);
            if (code < 100 || code >= 200) {
                // Example: '/pub/data/a.csv' loses its leading '/', decodes to 'pub/data/a.csv',
                // splits into dirName 'pub/data' and fileName 'a.csv', then sends CWD pub, CWD
                // data and RETR a.csv. A path ending in '/' has no file name and fails.
                String ofile = root;
                if (ofile != null && ofile.length() > 1 && ofile.charAt(0) == '/') {
                    ofile = ofile.substring(1);
                }
                String subbedFileName;
                if (ofile == null || ofile.length() == 0) subbedFileName = "./";
                else subbedFileName = decodeUrl(ofile);
                /* extract the file name from the url */
                String dirName = null, fileName = null;

                if (!subbedFileName.endsWith("/")) {
                    /* look for the last slash */
                    int lastSlash =subbedFileName.lastIndexOf('/');
                    if (lastSlash > 0) {
                        fileName = subbedFileName.substring(lastSlash + 1, subbedFileName.length());
                        dirName = subbedFileName.substring(0, lastSlash);
                    } else {
                        fileName = subbedFileName;
                    }
                } else {
                    dirName = subbedFileName.substring(0, subbedFileName.length() - 1);
                }

                if (dirName != null && dirName.length() == 0) {
                    dirName = null;
                }

                if (fileName == null) {
                    throw new IOException("ftp url should contain file information");
                }

                if (dirName != null) {
                    /* if there's a single directory, just use it */
                    if (dirName.indexOf('/') == -1) {
                        /* change directories */
                        if (!changeDirectory(in,out,dirName)){
                            throw new IOException("Failed to change path to " + dirName);
                        }
                    } else {
                        /* multiple dirs in the url, we need to loop through them all */
                        for(StringTokenizer tokenizer = new StringTokenizer(dirName, "/"); tokenizer.hasMoreTokens();) {
                            String token = tokenizer.nextToken();
                            if (!changeDirectory(in,out,token)){
                                throw new IOException("Failed to change path to " + dirName);
                            }
                        }
                    }
                }
                // SIZE is asked again, still with the full root path, after the directory change
                // and before the second RETR.
                if (( flag&DETECT_SIZE ) != 0 )
                {
                    out.println("SIZE " + root);
                    String sizeReply = readReply(in);
                    int sizeCode = Integer.parseInt(sizeReply.substring(0, 3));
                    if ( sizeCode >= 200 && sizeCode < 300 && sizeReply.length() > 4 )
                    {
                        size[0] = Long.parseLong(sizeReply.substring(4));
                    }
                }
                int code2 = sendCommand(in,out,"RETR " + fileName);
                if (code2 < 100 || code2 >= 200) {
                    throw new IOException("Failed to fetch " + root);
                }
            }
        }
        // In active mode the server connects back only after RETR, so accept waits here under the
        // timeout (a negative value becomes 120000 ms); the listening socket is closed once the
        // data socket is accepted.
        if ((flag&MODE_APPEND)!=0){
            if (timeout < 0){
                timeout = 120000;
            }
            data.setSoTimeout(timeout);
            result = data.accept();
            result.setSoTimeout(timeout);
            data.close();
        }
        return result;
    }


    private static DataBuffer downloadFtp( String url, CacheSettings d, int mode ) throws IOException, SQLException
    {
        // Downloads an FTP URL into a DataBuffer over its own control connection: parse the URL,
        // log in, switch to binary, open the data connection through retrieveFile, copy the data
        // and confirm completion. The control socket is closed in finally whether this succeeds or
        // throws.
        InputStream response = null;
        String host = null;
        int port = 0;
        String username;
        String password = null;
        String path = null;
        URL urlobj = new URL(url);
        host = urlobj.getHost();
        port = urlobj.getPort();
        String userInfo = urlobj.getUserInfo();
        path = urlobj.getPath();
        // A URL without a port uses the standard FTP port 21.
        if ( port <= 0 )
        {
            port = 21;
        }
        // User info is percent-decoded and split at the first ':', so 'user:p%3Aw' gives user
        // 'user' and password 'p:w'; without user info the login is anonymous with an empty
        // password.
        if ( userInfo != null )
        {
            String temp = userInfo;
            temp = decodeUrl(temp);
            int userEnd = temp.indexOf( ':' );
            if ( userEnd == -1 )
            {
                username = temp;
            }
            else
            {
                username = temp.substring( 0, userEnd++ );
                password = temp.substring( userEnd );
            }
        }
        else
        {
            username = "anonymous";
        }
        if ( password == null )
        {
            password = "";
        }
        Socket s = null;
        try
        {
            s = new Socket(host,port);
            PrintStream out = new PrintStream(s.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // The server greeting must be 2xx before any command is sent.
            int code = readReplyCode(in);
            if (code < 200 || code >= 300) {
                throw new IOException("Failed to connect ftp server " + host + ":" + port);
            }
            // USER must answer 3xx (password needed); a 2xx reply from a server that needs no
            // password is treated as a login failure. PASS is then always sent, even when empty.
            code = sendCommand(in,out,"user " + username);
            if (code < 300 || code >= 400) {
                throw new IOException("Failed to login ftp server " + host + ":" + port);
            }
            else {
                code = sendCommand(in,out,"pass " + password);
                if (code < 200 || code >= 300){
                    throw new IOException("Failed to login ftp server " + host + ":" + port);
                }
            }
            // Binary mode keeps bytes unchanged, so the buffer matches the remote file.
            code = sendCommand(in,out,"type i");
            if (code < 200 || code >= 300){
                throw new IOException("Could not set binary  transfer type");
            }
            long[] size = {-1};

            Socket resultSocket = retrieveFile(size, mode|FTP_RETRIEVE, path, s, host, in,out, d.timeout );
            InputStream dataStream = resultSocket.getInputStream();

            DataBuffer fileBuf = new DataBuffer(d, 8388608);

            int len;
            byte buf[] = new byte[4096];
            long fileLen = 0;
            // With a known size, reading stops once that many bytes have arrived, without waiting
            // for the server to close the data connection; otherwise it runs until read returns
            // zero or less.
            long targetLen = Long.MAX_VALUE;
            if (( mode & DETECT_SIZE ) != 0 && size[0]>=0 ) targetLen=size[0];
            while ((len=dataStream.read(buf, 0, buf.length)) > 0)
            {
                fileBuf.write(fileLen, buf, 0, len);
                fileLen += len;
                if (fileLen >= targetLen) break;
            }
            dataStream.close();
            resultSocket.close();

            // With a known size, completeness is judged by the byte count and the final transfer
            // reply is not read; otherwise that reply must be 2xx. Either way the buffer is
            // returned only after this check.
            if (( mode & DETECT_SIZE ) != 0 && size[0]>=0 ){
                if (fileLen<size[0]){
                    throw new IOException("Failed to ftp total file");
                }
            }
            else{
                code = readReplyCode(in);
                if ( code < 200 || code >= 300 )
                {
                    throw new IOException("Failed to ftp total file");
                }
            }
            return fileBuf;
        }
        finally
        {
            if ( s != null ) s.close();
        }
    }
}
