/*
 * Holds the settings for opening JDBC connections as bean properties and hands out connections
 * through DriverManager. Settings arrive through setters, or through configure when the instance
 * is built from a Properties object or a JNDI Reference. connect copies only the settings that are
 * set or differ from their defaults into a Properties map. connectWithProperties then loads the
 * matching driver class, at most once per process through a static flag array, and connects with
 * the URL from getUrl. getReference writes the settings back into a Reference under the keys
 * configure reads, so a naming service can rebuild an equal instance through the Reference
 * constructor.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * <p>
 * This is a factory for database connections.
 * </p><p>
 * The method <code>public Reference getReference()</code> is useful for use
 * when binding into a JNDI (Java Naming and Directory Interface) interface in association
 * with HxttObjectFactory.
 * </p>
 */

public class HxttDataSource implements DataSource,Serializable,Referenceable
{
  /**
   * Transient, so it is not serialized: after deserialization this is null and logging stays off
   * until setLogWriter is called again.
   */
  private transient PrintWriter logWriter =null;
  /**
   * Only stored and returned here; connect does not copy it into the connection properties and
   * getReference does not write it.
   */
  private            int        loginTimeout=0;  // seconds.

  //--< driver common properties
  private String  subprotocol;
  private String  host           =null;
  /**
   * Starts at 8029 even though host starts null; setHost with a blank name sets it to 0, and
   * getUrl prints it only when a host is set.
   */
  private int     port           =8029;
  private String  serverType     =null;
  private String  database       =null;
  private String  user           =null;
  private String  password       =null;
  private String  charSet        =null;
  private String  lockType       =null;
  /**
   * Default 1000; connect and getReference pass it on whenever it is zero or more, so the default
   * itself is always sent.
   */
  private int     lockTimeout    =1000;
  private String  tmpdir         =null;
  
  /**
   * delayedClose, maxCacheSize and maxIdleTime are sent to the driver only when they differ from
   * these literals, which connect and getReference repeat, so a changed default must be changed in
   * all three places.
   */
  private int     delayedClose   =2;
  private int     maxCacheSize   =4096;
  private int     maxIdleTime    =30;
  
  private String  cryptType      =null;
  private String  cryptKey       =null;
  /**
   * Null means never set, which lets connect and getReference omit it; once set it holds "true" or
   * "false".
   */
  private String  storeCryptKey  =null;

  private String  schemaFile          =null;
  private String  odbcSchemaFile      =null;
  private String  createMissingFile4odbcSchemaFile =null;

  private String  fileExtension       =null;
  private String  csvfileExtension    =null;
  private String  csvSeparator        =null;
  private String  csvEol              =null;
  private String  csvQuoter           ="\"";
  private String  csvHeader           =null;
  private String  csvComment          =null; 
  private String  csvColumnCount4EmptyFile =null; 
 
  /**
   * These flag fields stay null until set, then hold "true" or "false". Their getters read null
   * differently: soloMode, odbcTrimBehavior, caseInsensitive, emptyDecimalAsZero and
   * emptyStringAsNull count null as true, while readOnlyMode, ignoreDirtyData and ignoreDirtyXML
   * count it as false.
   */
  private String  soloMode            =null;
  private String  readOnlyMode        =null;
  private String  odbcTrimBehavior    =null; 
  private String  caseInsensitive     =null;
  private String  emptyDecimalAsZero  =null;
  private String  emptyStringAsNull   =null;
  private String  otherExtension      =null;
  private String  firstRowHasNames    =null;
  
  /**
   * -1 marks "not set"; connect sends the value only when it is zero or more.
   */
  private int maxScanRows             =-1;
  private int maxScanRows4ColumnCount =1; 
  
  private String  ignoreDirtyData     =null;
 
  private String  ignoreDirtyXML      =null;

  private String  locale              =null;
  private String  dateFormat          =null;
  private String  timeFormat          =null;
  private String  timestampFormat     =null;
  private String  decimalFormat       =null;
  private String  decimalSeparator    =null;
  private String  groupingSeparator   =null;

  private String  fileDescriptionExtension=null;
  private String  dialect             =null;

  /**
   * Defaults 6 and 72; connect and getReference send these two only when they differ from them.
   */
  private int     width4SequenceNumberArea=6;
  private int     boundary4source     =72;

  private String  versionNumber       =null;
  private String  blockSize           =null;
  private String  deletesAreVisible   =null;
  private String  missingMemoFile     =null;
  private String  loadIndices         =null;
  
  private String  rowName             =null;

  /**
   * url keeps the last non-blank URL given; urlParsed is true only when that URL parsed, and only
   * then does getUrl return it unchanged.
   */
  private String  url =null;
  private boolean urlParsed=false;
  //-->
  
  // to control loading JDBC driver
  private static boolean[] loadedDrivers=new boolean[SQLState.Driver_Infos.length];

  public PrintWriter getLogWriter()throws SQLException
    {return logWriter;}
  public void setLogWriter(PrintWriter pw)throws SQLException
    {logWriter=pw;}
  /**
   * Does nothing without a writer; locking on the writer keeps one print from being interleaved
   * with prints from other threads that share it.
   */
  void logPrint(Object obj)
    {
      if(logWriter==null) return;
      synchronized(logWriter)
      {logWriter.print(obj);}
    }
  void logPrintln(Object obj)
    {
      if(logWriter==null) return;
      synchronized(logWriter)
      {logWriter.println(obj);}
    }
  /**
   * Always throws, so callers get no java.util.logging parent logger from this source.
   */
  public java.util.logging.Logger getParentLogger()throws java.sql.SQLFeatureNotSupportedException
    {throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");}
  public <T> T unwrap(Class<T> iface)throws SQLException
    {
      // No wrapped delegate exists, so the only object unwrap can return is this instance, and
      // only when it implements the requested interface.
      if(iface.isInstance(this)) return iface.cast(this);
      throw SQLState.SQLException("Not a wrapper for "+iface.getName(),32768);
    }
  public boolean isWrapperFor(Class<?> iface)throws SQLException
    {return iface.isInstance(this);}
  public int getLoginTimeout()throws SQLException
    {return loginTimeout;}
  public void setLoginTimeout(int seconds)throws SQLException
    {loginTimeout=seconds;}

  //--< properties' setter/getter methods
  public String getSubprotocol()
  {return subprotocol;}
  public void setSubprotocol(String subprotocol)
  {this.subprotocol=subprotocol;}

  public String getHost()
  {return host;}
  public void setHost(String host)
  {
    // Trims the name first. A null or blank name clears host and sets port to 0; a real name
    // restores port to 8029 if it was 0 or less. Example: setHost("") then setHost("srv") leaves
    // port 8029, because setPort alone cannot undo a 0.
    if(!(host==null||(host=host.trim()).length()==0))
    {this.host=host; if(port<=0) port=8029;}
    else
    {this.host=null; port=0;}  
  }
  /**
   * Alias names for the same host, port, database and user properties, so tools that use either
   * bean naming convention find them.
   */
  public void setServerName(String serverName)
  {setHost(serverName);} 
  public String getServerName()
  {return getHost();}

  public int getPort()
  {return port;}
  /**
   * Zero or negative ports are ignored and the previous value stays.
   */
  public void setPort(int port)
  {if(port>0) this.port=port;}
  public int getPortNumber()
  {return getPort();}
  public void setPortNumber(int port)
  {setPort(port);}

  public String getServerType()
  {return serverType;}
  public void setServerType(String serverType)
  {this.serverType=serverType;}

  public String getDatabase()
  {return database;}
  public void setDatabase(String database)
  {this.database=database;}
  public String getDatabaseName()
  {return getDatabase();}
  public void setDatabaseName(String dbname)
  {setDatabase(dbname);}

  public String getUser()
  {return user;}
  public void setUser(String user)
  {
    // Trimmed; null or blank becomes null, and connect then sends no "user" key unless one is
    // passed in.
    if(!(user==null||(user=user.trim()).length()==0))
    {this.user=user;}
    else
    {this.user=null;}     
  }
  public String getUsername()
  {return getUser();}
  public void setUsername(String username)
  {setUser(username);}
  public String getUserName()
  {return getUser();}
  public void setUserName(String username)
  {setUser(username);}

  /**
   * Trimmed like the user, so leading or trailing spaces are not kept; null or blank becomes null.
   */
  public void setPassword(String password)
  {
    if(!(password==null||(password=password.trim()).length()==0))
    {this.password=password;}
    else
    {this.password=null;}     
  }
  public String getPassword()
  {return this.password;}

  public String getCharSet()
  {return charSet;}
  public void setCharSet(String charSet)
  {this.charSet=charSet;}

  public String getLockType()
  {return lockType;}
  public void setLockType(String lockType)
  {this.lockType=lockType;}

  public int getLockTimeout()
  {return lockTimeout;} 
  public void setLockTimeout(int lockTimeout)
  {this.lockTimeout=lockTimeout;} 

  public String getTmpdir()
  {return tmpdir;}
  public void setTmpdir(String tmpdir)
  {this.tmpdir=tmpdir;}

  public int getDelayedClose()
  {return delayedClose;}
  public void setDelayedClose(int delayedClose)
  {this.delayedClose=delayedClose;}  
  
  public int getMaxCacheSize()
  {return maxCacheSize;}
  public void setMaxCacheSize(int maxCacheSize)
  {this.maxCacheSize=maxCacheSize;}
  
  public int getMaxIdleTime()
  {return maxIdleTime;}
  public void setMaxIdleTime(int maxIdleTime)
  {this.maxIdleTime=maxIdleTime;}
  
  public String getCryptType()
  {return cryptType;}
  public void setCryptType(String cryptType)
  {this.cryptType=cryptType;}
  
  public String getCryptKey()
  {return cryptKey;}
  public void setCryptKey(String cryptKey)
  {this.cryptKey=cryptKey;}  
  
  /**
   * True only for "true" in any case; null or any other text gives false.
   */
  public boolean getStoreCryptKey() {
    boolean result=false;
    if (storeCryptKey!=null&&storeCryptKey.equalsIgnoreCase("true"))
      result=true;
    return result;
  }
  
  public void setStoreCryptKey(boolean b) {
    // Concatenation stores "true" or "false", so once called the field is never null again.
    this.storeCryptKey=b+"";
  }

  public String getSchemaFile()
  {return this.schemaFile;}
  public void setSchemaFile(String schemaFile)
  {this.schemaFile=schemaFile;}
  
  public String getOdbcSchemaFile()
  {return this.odbcSchemaFile;}
  public void setOdbcSchemaFile(String odbcSchemaFile)
  {this.odbcSchemaFile=odbcSchemaFile;}

  public String getCreateMissingFile4odbcSchemaFile()
  {return this.createMissingFile4odbcSchemaFile;}
  public void setCreateMissingFile4odbcSchemaFile(String createMissingFile4odbcSchemaFile)
  {this.createMissingFile4odbcSchemaFile=createMissingFile4odbcSchemaFile;}

  public String getFileExtension()
  {return this.fileExtension;}
  public void setFileExtension(String fileExtension)
  {this.fileExtension=fileExtension;}

  public String getCsvfileExtension()
  {return this.csvfileExtension;}
  public void setCsvfileExtension(String csvfileExtension)
  {this.csvfileExtension=csvfileExtension;}

  /**
   * The underscore names match the property keys configure reads and connect writes, such as
   * "_CSV_Separator".
   */
  public String get_CSV_Separator()
  {return this.csvSeparator;}
  public void   set_CSV_Separator(String csvSeparator)
  {this.csvSeparator=csvSeparator;}

  public String get_CSV_EOL()
  {return this.csvEol;}
  public void   set_CSV_EOL(String csvEol)
  {this.csvEol=csvEol;}

  public String get_CSV_Quoter()
  {return this.csvQuoter;}
  public void   set_CSV_Quoter(String csvQuoter)
  {this.csvQuoter=csvQuoter;}

  public String get_CSV_Header()
  {return this.csvHeader;}
  public void   set_CSV_Header(String csvHeader)
  {this.csvHeader=csvHeader;}

  public String get_CSV_Comment()
  {return this.csvComment;}
  public void   set_CSV_Comment(String csvComment)
  {this.csvComment=csvComment;}

  public String getOtherExtension()
  {return this.otherExtension;}
  public void setOtherExtension(String otherExtension)
  {this.otherExtension=otherExtension;}

  public String getFirstRowHasNames()
  {return this.firstRowHasNames;}
  public void setFirstRowHasNames(String firstRowHasNames)
  {this.firstRowHasNames=firstRowHasNames;}

  public String get_CSV_ColumnCount4EmptyFile()
  {return this.csvColumnCount4EmptyFile;}
  public void   set_CSV_ColumnCount4EmptyFile(String csvColumnCount4EmptyFile)
  {this.csvColumnCount4EmptyFile=csvColumnCount4EmptyFile;}

  /**
   * Unset (null) reads as true here, unlike readOnlyMode below.
   */
  public boolean getSoloMode()
  {return(soloMode==null||soloMode.equalsIgnoreCase("true"));}
  public void setSoloMode(boolean b)
  {this.soloMode=b+"";} 

  /**
   * Unset (null) reads as false.
   */
  public boolean getReadOnlyMode()
  {return(readOnlyMode!=null&&readOnlyMode.equalsIgnoreCase("true"));}
  public void setReadOnlyMode(boolean b)
  {this.readOnlyMode=b+"";} 
  
  public boolean getODBCTrimBehavior()
  {return(odbcTrimBehavior==null||odbcTrimBehavior.equalsIgnoreCase("true"));}
  public void setODBCTrimBehavior(boolean b)
  {this.odbcTrimBehavior=b+"";} 

  public boolean getCaseInsensitive()
  {return(caseInsensitive==null||caseInsensitive.equalsIgnoreCase("true"));}
  public void setCaseInsensitive(boolean b)
  {this.caseInsensitive=b+"";} 

  public boolean getEmptyDecimalAsZero()
  {return(emptyDecimalAsZero==null||emptyDecimalAsZero.equalsIgnoreCase("true"));}
  public void setEmptyDecimalAsZero(boolean b)
  {this.emptyDecimalAsZero=b+"";} 

  public boolean getEmptyStringAsNull()
  {return(emptyStringAsNull==null||emptyStringAsNull.equalsIgnoreCase("true"));}
  public void setEmptyStringAsNull(boolean b)
  {this.emptyStringAsNull=b+"";} 

  public int getMaxScanRows()
  {return maxScanRows;}
  public void setMaxScanRows(int maxScanRows)
  {this.maxScanRows=maxScanRows;}  
  
  public int getMaxScanRows4ColumnCount()
  {return this.maxScanRows4ColumnCount;}
  public void setMaxScanRows4ColumnCount(int maxScanRows4ColumnCount)
  {this.maxScanRows4ColumnCount=maxScanRows4ColumnCount;}
  
  public boolean getIgnoreDirtyData()
  {return(ignoreDirtyData!=null&&ignoreDirtyData.equalsIgnoreCase("true"));}
  public void setIgnoreDirtyData(boolean b)
  {this.ignoreDirtyData=b+"";} 

  public boolean getIgnoreDirtyXML()
  {return(ignoreDirtyXML!=null&&ignoreDirtyXML.equalsIgnoreCase("true"));}
  public void setIgnoreDirtyXML(boolean b)
  {this.ignoreDirtyXML=b+"";} 

  public String getLocale()
  {return this.locale;}
  public void setLocale(String locale)
  {this.locale=locale;}

  public String getDateFormat()
  {return this.dateFormat;}
  public void setDateFormat(String dateFormat)
  {this.dateFormat=dateFormat;} 

  public String getTimeFormat()
  {return this.timeFormat;}
  public void setTimeFormat(String timeFormat)
  {this.timeFormat=timeFormat;} 

  public String getTimestampFormat()
  {return this.timestampFormat;}
  public void setTimestampFormat(String timestampFormat)
  {this.timestampFormat=timestampFormat;}  
  
  public String getDecimalFormat()
  {return this.decimalFormat;}
  public void setDecimalFormat(String decimalFormat)
  {this.decimalFormat=decimalFormat;} 

  public String getDecimalSeparator()
  {return this.decimalSeparator;}
  public void setDecimalSeparator(String decimalSeparator)
  {this.decimalSeparator=decimalSeparator;} 

  public String getGroupingSeparator()
  {return this.groupingSeparator;}
  public void setGroupingSeparator(String groupingSeparator)
  {this.groupingSeparator=groupingSeparator;}   

  public String getFileDescriptionExtension()
  {return this.fileDescriptionExtension;}
  public void setFileDescriptionExtension(String fileDescriptionExtension)
  {this.fileDescriptionExtension=fileDescriptionExtension;}

  public String getDialect()
  {return this.dialect;}
  public void setDialect(String dialect)
  {this.dialect=dialect;}

  public int getWidth4SequenceNumberArea()
  {return this.width4SequenceNumberArea;}
  public void setWidth4SequenceNumberArea(int width4SequenceNumberArea)
  {this.width4SequenceNumberArea=width4SequenceNumberArea;}

  public int getBoundary4source()
  {return this.boundary4source;}
  public void setBoundary4source(int boundary4source)
  {this.boundary4source=boundary4source;}

  public String getVersionNumber()
  {return this.versionNumber;}
  public void setVersionNumber(String versionNumber)
  {this.versionNumber=versionNumber;}

  public String getBlockSize()
  {return this.blockSize;}
  public void setBlockSize(String blockSize)
  {this.blockSize=blockSize;}

  public String getDeletesAreVisible()
  {return this.deletesAreVisible;}
  public void setDeletesAreVisible(String deletesAreVisible)
  {this.deletesAreVisible=deletesAreVisible;}

  public String getMissingMemoFile()
  {return this.missingMemoFile;}
  public void setMissingMemoFile(String missingMemoFile)
  {this.missingMemoFile=missingMemoFile;}

  public String getLoadIndices()
  {return this.loadIndices;}
  public void setLoadIndices(String loadIndices)
  {this.loadIndices=loadIndices;}
  
  public String getRowName()
  {return this.rowName;}
  public void setRowName(String rowName)
  {this.rowName=rowName;}

  // a parsable url also sets subprotocol, host, port and database
  public void setUrl(String url)
  {
    // Trims first. A null or blank URL clears url and urlParsed but leaves subprotocol, host, port
    // and database from any earlier parse.
    if(!(url==null||(url=url.trim()).length()==0))
    {
      this.url=url;
      // A null result means the URL did not parse: url is still kept but urlParsed stays false,
      // and configure turns that into a "wrong url" error when no subprotocol is set.
      CacheSettings ui=HxttDriver.parseConnectionInfo(url);
      if(ui!=null)
      {
        // driverIndex picks the driver table row whose first column is the subprotocol name;
        // connectWithProperties matches that same column.
        setSubprotocol(SQLState.Driver_Infos[ui.driverIndex][0]);
        // setHost runs first: a missing host sets port to 0, then setPort replaces it only when
        // the parsed port is positive.
        setHost(ui.host); setPort(ui.port);
        setDatabase(ui.database);
        urlParsed=true;  
      }
    }
    else
    {this.url=null; urlParsed=false;}     
  }
  public String getUrl()
  {
    String result;
    // Once a URL parsed, later changes to host, port or database no longer show in the returned
    // URL.
    if(urlParsed)
     result=url;
    else
    {
      result="jdbc:"+subprotocol+"://";
      if(host!=null) result+=host+":"+port;
      result+="/";
      if(database!=null) result+=database;
    }
    return result;
  }  
  public void setURL(String url)
  {setUrl(url);}
  public String getURL()
  {return getUrl();}
  //-->

  public HxttDataSource()
  {}
  /**
   * configure may throw, for example when no subprotocol can be found or a numeric setting is not
   * a number.
   */
  public HxttDataSource(Reference ref)throws Exception
  {configure(ref);}

  public HxttDataSource(Properties p)throws Exception
  {configure(p);}

  /**
   * Reads one key from either a Properties or a Reference; any other object, or a missing key,
   * gives null. A Reference value is cast to String, so a non-string address content fails with
   * ClassCastException.
   */
  protected static final String lookup(Object o,String name)
  {
    String result=null;
    if(o instanceof Properties)
    {
      result=((Properties)o).getProperty(name);
    }
    else if(o instanceof Reference)
    {
      RefAddr ra=((Reference)o).get(name);
      if(ra!=null) result=(String)ra.getContent();
    }
    return result;
  }
  
  /**
   * The second key is tried only when the first is absent; a first key present with an empty value
   * still wins.
   */
  private static final String lookupWithFallback(Object o,String key1,String key2)
  {
    String result=lookup(o,key1);
    if(result==null)
      result=lookup(o,key2);
    return result;
  }

  /**
   * A null source leaves every field at its default. The URL is applied first so that explicit
   * subprotocol, host, port and database keys read later can override the parts parsed from it.
   */
  private void configure(Object o)throws Exception
  {
    if(o==null) return;         
    
    setUrl(lookupWithFallback(o,"url","URL"));
    // "username" is preferred; "user" is read only when "username" is absent.
    setUsername(lookupWithFallback(o,"username","user"));
    setPassword(lookup(o,"password"));
    
    String lgTimeout;
    // Integer.parseInt throws NumberFormatException on a non-numeric value, and it leaves the
    // constructor unchanged.
    if((lgTimeout=lookup(o,"loginTimeout"))!=null)
    {setLoginTimeout(Integer.parseInt(lgTimeout));}
    
    String subprotocol;
    // An empty value is skipped so it cannot blank out a subprotocol taken from the URL.
    if((subprotocol=lookup(o,"subprotocol"))!=null&&subprotocol.length()!=0)
      setSubprotocol(subprotocol);
    // By here a subprotocol must exist from the URL or the key; the message tells an unparsable
    // URL apart from no URL at all.
    if(this.subprotocol==null)
    {
      if(url!=null&&!urlParsed)
      {
        throw new Exception(
          "A wrong url: "+url);
      }

      throw new Exception(
        "subprotocol can't be null! "+
        "Now supports DBF, Text, CSV, Paradox, Access, Excel, XML, and Cobol.");
    }
    
    String host;
    // Empty host, port and database values are skipped, so they keep the URL's values; a blank
    // host passed to setHost would otherwise also reset the port to 0.
    if((host=lookup(o,"host"))!=null&&host.length()!=0)
      setHost(host);
    
    String port;
    if((port=lookup(o,"port"))!=null&&port.length()!=0)
      setPort(Integer.parseInt(port));
    
    String database;
    if((database=lookup(o,"database"))!=null&&database.length()!=0)
      setDatabase(database);
    
    // Plain setters take the lookup result as is, so an absent key stores null; this runs only
    // from the constructors, where these fields start null anyway.
    setServerType(lookup(o,"serverType"));
    
    setCharSet(lookup(o,"charSet"));
    
    setLockType(lookup(o,"lockType"));
    
    String lockTimeout;
    if((lockTimeout=lookup(o,"lockTimeout"))!=null)
      setLockTimeout(Integer.parseInt(lockTimeout));
    
    setTmpdir(lookup(o,"tmpdir"));
    
    String delayedClose;
    if((delayedClose=lookup(o,"delayedClose"))!=null)
      setDelayedClose(Integer.parseInt(delayedClose));
    
    String maxCacheSize;
    if((maxCacheSize=lookup(o,"maxCacheSize"))!=null)
      setMaxCacheSize(Integer.parseInt(maxCacheSize));
    
    String maxIdleTime;
    if((maxIdleTime=lookup(o,"maxIdleTime"))!=null)
      setMaxIdleTime(Integer.parseInt(maxIdleTime));
   
    setCryptType(lookup(o,"cryptType"));
    setCryptKey(lookup(o,"cryptKey"));
    String storeCryptKey;
    if((storeCryptKey=lookup(o,"storeCryptKey"))!=null) {
      // Only "true" in any case counts as true; any other present value is stored as "false".
      setStoreCryptKey("true".equalsIgnoreCase(storeCryptKey));
    }
   
    setSchemaFile(lookup(o,"schemaFile"));
    setOdbcSchemaFile(lookup(o,"odbcSchemaFile"));
    setCreateMissingFile4odbcSchemaFile(lookup(o,"createMissingFile4odbcSchemaFile"));

    setFileExtension(lookup(o,"fileExtension"));
    
    setCsvfileExtension(lookup(o,"csvfileExtension"));
    set_CSV_Separator(lookup(o,"_CSV_Separator"));
    set_CSV_EOL(lookup(o,"_CSV_EOL"));
    // When the key is absent this stores null in place of the default double quote.
    set_CSV_Quoter(lookup(o,"_CSV_Quoter"));
    set_CSV_Header(lookup(o,"_CSV_Header"));
    set_CSV_Comment(lookup(o,"_CSV_Comment"));
    set_CSV_ColumnCount4EmptyFile(lookup(o,"_CSV_ColumnCount4EmptyFile"));
    
    // Flag keys are applied only when present, so an absent key keeps the field null and its
    // getter default applies.
    String soloMode;
    if((soloMode=lookup(o,"soloMode"))!=null)
      setSoloMode("true".equalsIgnoreCase(soloMode));
    
    String readOnlyMode;
    if((readOnlyMode=lookup(o,"readOnlyMode"))!=null)
      setReadOnlyMode("true".equalsIgnoreCase(readOnlyMode));
      
    String maxScanRows;
    if((maxScanRows=lookup(o,"maxScanRows"))!=null)
      setMaxScanRows(Integer.parseInt(maxScanRows));
    
    String maxScanRows4ColumnCount;
    if((maxScanRows4ColumnCount=lookup(o,"maxScanRows4ColumnCount"))!=null)
      setMaxScanRows4ColumnCount(Integer.parseInt(maxScanRows4ColumnCount));
    
    String ignoreDirtyData;
    if((ignoreDirtyData=lookup(o,"ignoreDirtyData"))!=null)
      setIgnoreDirtyData("true".equalsIgnoreCase(ignoreDirtyData));

    String ignoreDirtyXML;
    if((ignoreDirtyXML=lookup(o,"ignoreDirtyXML"))!=null)
      setIgnoreDirtyXML("true".equalsIgnoreCase(ignoreDirtyXML));
    
    String locale;
    if((locale=lookup(o,"locale"))!=null)
      setLocale(locale);
      
    String dateFormat;
    if((dateFormat=lookup(o,"dateFormat"))!=null)
      setDateFormat(dateFormat);
      
    String timeFormat;
    if((timeFormat=lookup(o,"timeFormat"))!=null)
      setTimeFormat(timeFormat);
       
    String timestampFormat;
    if((timestampFormat=lookup(o,"timestampFormat"))!=null)
      setTimestampFormat(timestampFormat);  
      
    String decimalFormat;
    if((decimalFormat=lookup(o,"decimalFormat"))!=null)
      setDecimalFormat(decimalFormat);
      
    String decimalSeparator;
    if((decimalSeparator=lookup(o,"decimalSeparator"))!=null)
      setDecimalSeparator(decimalSeparator);
      
    String groupingSeparator;
    if((groupingSeparator=lookup(o,"groupingSeparator"))!=null)
      setGroupingSeparator(groupingSeparator);

    setFileDescriptionExtension(lookup(o,"fileDescriptionExtension"));

    setDialect(lookup(o,"dialect"));

    String width4SequenceNumberArea;
    if((width4SequenceNumberArea=lookup(o,"width4SequenceNumberArea"))!=null)
      setWidth4SequenceNumberArea(Integer.parseInt(width4SequenceNumberArea)); 

    String boundary4source;
    if((boundary4source=lookup(o,"boundary4source"))!=null)
      this.setBoundary4source(Integer.parseInt(boundary4source));

    setVersionNumber(lookup(o,"versionNumber"));
    setBlockSize(lookup(o,"blockSize"));
    // Both the lower- and upper-case key spellings are accepted, the lower-case one first.
    setDeletesAreVisible(lookupWithFallback(o,"deletesAreVisible","DeletesAreVisible"));
    setMissingMemoFile(lookupWithFallback(o,"missingMemoFile","MissingMemoFile"));
    
    setLoadIndices(lookup(o,"loadIndices"));
    
    setRowName(lookup(o,"rowName"));
   
    String odbcTrimBehavior;
    // This key is spelled "ODBCTrimBehavior", the same spelling getReference writes.
    if((odbcTrimBehavior=lookup(o,"ODBCTrimBehavior"))!=null)
      setODBCTrimBehavior("true".equalsIgnoreCase(odbcTrimBehavior));

    String caseInsensitive;
    // Also accepts "ODBCCaseInsensitiveBehavior" when "caseInsensitive" is absent; getReference
    // writes only "caseInsensitive".
    if((caseInsensitive=lookupWithFallback(o,"caseInsensitive","ODBCCaseInsensitiveBehavior"))!=null)
      setCaseInsensitive("true".equalsIgnoreCase(caseInsensitive));

    String emptyDecimalAsZero;
    if((emptyDecimalAsZero=lookup(o,"emptyDecimalAsZero"))!=null)
      setEmptyDecimalAsZero("true".equalsIgnoreCase(emptyDecimalAsZero));

    String emptyStringAsNull;
    if((emptyStringAsNull=lookup(o,"emptyStringAsNull"))!=null)
      setEmptyStringAsNull("true".equalsIgnoreCase(emptyStringAsNull));
    
    setOtherExtension(lookupWithFallback(o,"otherExtension","OtherExtension"));   
    
    String firstRowHasNames;
    // Stored as given, not reduced to "true" or "false" like the other flags.
    if((firstRowHasNames=lookupWithFallback(o,"firstRowHasNames","FirstRowHasNames"))!=null)
      setFirstRowHasNames(firstRowHasNames);   
  } 
  
  public java.sql.Connection getConnection()throws SQLException
  {return getConnection(getUser(),getPassword());}

  public java.sql.Connection getConnection(String user,String password)throws SQLException
  {return connect(user,password);}

  /**
   * Null arguments fall back to the stored user and password. Only set or non-default settings go
   * into the map, so the driver's own defaults apply to the rest. Host and port never go into the
   * map; they reach the driver only inside the URL.
   */
  protected Connection connect(String user,String password)throws SQLException
  {
    if(user==null) user=this.user;
    if(password==null) password=this.password;

    Properties info=new Properties();
    if(this.subprotocol!=null)
     info.put("subprotocol",this.subprotocol);
    if(this.serverType!=null)
     info.put("serverType",this.serverType);
    if(user!=null)
     info.put("user",user);
    if(password!=null)
     info.put("password",password);
    if(this.database!=null)
     info.put("database",this.database);
    if(this.charSet!=null)
     info.put("charSet",this.charSet);
    if(this.lockType!=null)
     info.put("lockType",this.lockType);
    // Sent whenever zero or more, so the default 1000 is always included.
    if(this.lockTimeout>=0)
     info.put("lockTimeout",lockTimeout+"");
    if(this.tmpdir!=null)
     info.put("tmpdir",this.tmpdir);
    // Numbers are sent as decimal strings; for example delayedClose 5 becomes "5", while the
    // default 2 is left out.
    if(this.delayedClose!=2)
     info.put("delayedClose",delayedClose+"");
    if(this.maxCacheSize!=4096)
     info.put("maxCacheSize",maxCacheSize+"");
    if(this.maxIdleTime!=30)
     info.put("maxIdleTime",maxIdleTime+"");
    if(this.cryptType!=null)
      info.put("cryptType",cryptType);
    if(this.cryptKey!=null)
      info.put("cryptKey",cryptKey);
    if(this.storeCryptKey!=null)
      info.put("storeCryptKey",storeCryptKey);
    if(schemaFile!=null)
      info.put("schemaFile",schemaFile);
    if(odbcSchemaFile!=null)
      info.put("odbcSchemaFile",odbcSchemaFile);
    if(createMissingFile4odbcSchemaFile!=null)
      info.put("createMissingFile4odbcSchemaFile",createMissingFile4odbcSchemaFile);
    if(fileExtension!=null)
      info.put("fileExtension",fileExtension);
    if(csvfileExtension!=null)
      info.put("csvfileExtension",csvfileExtension);
    if(csvSeparator!=null)
      info.put("_CSV_Separator",csvSeparator);
    if(csvEol!=null)
      info.put("_CSV_EOL",csvEol);
    // The default double quote is left out; any other non-null quoter is sent.
    if(csvQuoter!=null&&!"\"".equals(csvQuoter))
      info.put("_CSV_Quoter",csvQuoter+"");
    if(csvHeader!=null)
    info.put("_CSV_Header",csvHeader);
    if(csvComment!=null)
      info.put("_CSV_Comment",csvComment);
    if(csvColumnCount4EmptyFile!=null)
      info.put("_CSV_ColumnCount4EmptyFile",csvColumnCount4EmptyFile);
    // Flag strings are sent exactly as stored, "true" or "false", and only once a setter has run.
    if(soloMode!=null)
      info.put("soloMode",soloMode);
    if(readOnlyMode!=null)
      info.put("readOnlyMode",readOnlyMode);
    // The unset marker -1 and any other negative value are never sent.
    if(maxScanRows!=-1) {
      if(maxScanRows>=0)
        info.put("maxScanRows",maxScanRows+"");
    }
    if(maxScanRows4ColumnCount!=1)
      info.put("maxScanRows4ColumnCount",maxScanRows4ColumnCount+"");
    if(ignoreDirtyData!=null)
      info.put("ignoreDirtyData",ignoreDirtyData);
    if(ignoreDirtyXML!=null)
      info.put("ignoreDirtyXML",ignoreDirtyXML);
    if(locale!=null)
      info.put("locale",locale);
    if(dateFormat!=null)
      info.put("dateFormat",dateFormat);
    if(timeFormat!=null)
      info.put("timeFormat",timeFormat);
    if(timestampFormat!=null)
      info.put("timestampFormat",timestampFormat);
    if(decimalFormat!=null)
      info.put("decimalFormat",decimalFormat);
    if(decimalSeparator!=null)
      info.put("decimalSeparator",decimalSeparator);
    if(groupingSeparator!=null)
      info.put("groupingSeparator",groupingSeparator);
    if(versionNumber!=null)
      info.put("versionNumber",versionNumber);
    if(blockSize!=null)
      info.put("blockSize",blockSize);
    if(deletesAreVisible!=null)
      info.put("deletesAreVisible",deletesAreVisible);
    if(missingMemoFile!=null)
      info.put("missingMemoFile",missingMemoFile);
    if(loadIndices!=null)
      info.put("loadIndices",loadIndices);
    if(fileDescriptionExtension!=null)
      info.put("fileDescriptionExtension",fileDescriptionExtension);
    if(dialect!=null)
      info.put("dialect",dialect);
    if(width4SequenceNumberArea!=6)
      info.put("width4SequenceNumberArea",width4SequenceNumberArea+"");
    if(boundary4source!=72)
      info.put("boundary4source",boundary4source+"");
    if(rowName!=null)
      info.put("rowName",rowName);     
    
    return connectWithProperties(info);
  }
  
  /**
   * Finds the driver row by comparing the subprotocol, ignoring case, with each row's first
   * column. With no subprotocol the index stays -1; with no match the loop ends at the table
   * length; both cases skip driver loading and connect directly.
   */
  private Connection connectWithProperties(Properties p)throws SQLException
    {
      Connection con=null;
      int drvI=-1;
      if(subprotocol!=null)
      {
        for(drvI=0;drvI<SQLState.Driver_Infos.length;drvI++)
        {
          if(subprotocol.equalsIgnoreCase(SQLState.Driver_Infos[drvI][0]))
            break;
        }
      }

      if(drvI>=0&&drvI<SQLState.Driver_Infos.length)
      {
        // Creating an instance runs the class's static setup, the usual way a JDBC driver
        // registers with DriverManager; the flag then skips this step for later calls.
        if(!loadedDrivers[drvI])
        {
          try
          {
            //Loading driver class
            Class.forName(SQLState.Driver_Infos[drvI][2]).newInstance();
          }
          catch(Exception e)
          {
            // The cause is kept in the SQLException, and its message also goes to the log writer
            // when one is set; the flag stays false, so the next call tries again.
            SQLException s=SQLState.SQLException("Failed to load Driver class: "+SQLState.Driver_Infos[drvI][2],e,32768);
            PrintWriter pw=this.getLogWriter();
            if(pw!=null)
            pw.println(e.getMessage()); 
            throw s;
          }
          // Set only after the load succeeded.
          loadedDrivers[drvI]=true;
        }
        // keep a user already given to getConnection(user,password)
        if(user!=null&&!p.containsKey("user"))
          p.put("user",user);
        // The URL is either the stored parsed URL or one built from the parts, as getUrl decides.
        con=DriverManager.getConnection(getUrl(),p);
      }
      else
      {
        con=DriverManager.getConnection(getUrl(),p);
      }
      return con;
    }

  /**
   * Names this class and the factory class with no factory location. Entries use the keys
   * configure reads, so the Reference constructor restores the settings. subprotocol and database
   * are always added even when null; the URL, loginTimeout and log writer are not written, so a
   * rebuilt instance gets its URL from getUrl's parts.
   */
  public Reference getReference()throws NamingException
  {
    Reference ref=new Reference(getClass().getName(),"com.valsalia.sql.HxttObjectFactory",null);
    ref.add(new StringRefAddr("subprotocol",subprotocol));
    if(host!=null)
    {
      ref.add(new StringRefAddr("host",host));
      // Written as a decimal string, which configure reads back with Integer.parseInt.
      ref.add(new StringRefAddr("port",""+port));
      ref.add(new StringRefAddr("serverType",serverType));
    }
    ref.add(new StringRefAddr("database",database));
    // Written under "username", the key configure tries first.
    if(user!=null)
      ref.add(new StringRefAddr("username",user));
      // With no braces on the if above, the password is added whenever it is set, whether or not a
      // user is.
      if(password!=null) ref.add(new StringRefAddr("password",password));
    if(charSet!=null)
      ref.add(new StringRefAddr("charSet",charSet));
    if(lockType!=null)
      ref.add(new StringRefAddr("lockType",lockType));
    if(lockTimeout>=0)
      ref.add(new StringRefAddr("lockTimeout",""+lockTimeout));
    if(schemaFile!=null)
      ref.add(new StringRefAddr("schemaFile",schemaFile));
    if(odbcSchemaFile!=null)
      ref.add(new StringRefAddr("odbcSchemaFile",odbcSchemaFile));
    if(createMissingFile4odbcSchemaFile!=null)
      ref.add(new StringRefAddr("createMissingFile4odbcSchemaFile",createMissingFile4odbcSchemaFile));
    if(tmpdir!=null)
      ref.add(new StringRefAddr("tmpdir",tmpdir));
    if(delayedClose!=2)
      ref.add(new StringRefAddr("delayedClose",delayedClose+""));
    if(maxCacheSize!=4096)
      ref.add(new StringRefAddr("maxCacheSize",maxCacheSize+""));
    if(maxIdleTime!=30)
      ref.add(new StringRefAddr("maxIdleTime",maxIdleTime+""));
    if(fileExtension!=null)
      ref.add(new StringRefAddr("fileExtension",fileExtension));
    if(csvfileExtension!=null)
      ref.add(new StringRefAddr("csvfileExtension",csvfileExtension));
    if(csvSeparator!=null)
      ref.add(new StringRefAddr("_CSV_Separator",csvSeparator));
    if(csvEol!=null)
      ref.add(new StringRefAddr("_CSV_EOL",csvEol));
    // Left out only when it is the double quote; a null quoter is written as an entry with null
    // content.
    if(!"\"".equals(csvQuoter))
      ref.add(new StringRefAddr("_CSV_Quoter",csvQuoter));
    if(csvHeader!=null)
    ref.add(new StringRefAddr("_CSV_Header",csvHeader));
    if(csvComment!=null)
      ref.add(new StringRefAddr("_CSV_Comment",csvComment));
    if(csvColumnCount4EmptyFile!=null)
      ref.add(new StringRefAddr("_CSV_ColumnCount4EmptyFile",csvColumnCount4EmptyFile));
    if(soloMode!=null)
      ref.add(new StringRefAddr("soloMode",soloMode));
    if(readOnlyMode!=null)
      ref.add(new StringRefAddr("readOnlyMode",readOnlyMode));
    // Written whenever the value is not 1, so the unset marker -1 is written as "-1" and read back
    // as -1.
    if(maxScanRows!=1)
      ref.add(new StringRefAddr("maxScanRows",maxScanRows+""));
    // Written when it is not 10 and not negative, so the field default 1 is written.
    if(maxScanRows4ColumnCount!=10) {
      if(maxScanRows4ColumnCount>=0)
        ref.add(new StringRefAddr("maxScanRows4ColumnCount",maxScanRows4ColumnCount+""));
    }
    if(ignoreDirtyData!=null)
      ref.add(new StringRefAddr("ignoreDirtyData",ignoreDirtyData));
    if(ignoreDirtyXML!=null)
      ref.add(new StringRefAddr("ignoreDirtyXML",ignoreDirtyXML));
    if(locale!=null)
      ref.add(new StringRefAddr("locale",locale));
    if(dateFormat!=null)
      ref.add(new StringRefAddr("dateFormat",dateFormat));
    if(timeFormat!=null)
      ref.add(new StringRefAddr("timeFormat",timeFormat));
    if(timestampFormat!=null)
      ref.add(new StringRefAddr("timestampFormat",timestampFormat));
    if(decimalFormat!=null)
      ref.add(new StringRefAddr("decimalFormat",decimalFormat));
    if(decimalSeparator!=null)
      ref.add(new StringRefAddr("decimalSeparator",decimalSeparator));
    if(groupingSeparator!=null)
      ref.add(new StringRefAddr("groupingSeparator",groupingSeparator));
    if(fileDescriptionExtension!=null)
      ref.add(new StringRefAddr("fileDescriptionExtension",fileDescriptionExtension));
    if(dialect!=null)
      ref.add(new StringRefAddr("dialect",dialect));
    if(width4SequenceNumberArea!=6)
      ref.add(new StringRefAddr("width4SequenceNumberArea",width4SequenceNumberArea+""));
    if(boundary4source!=72)
      ref.add(new StringRefAddr("boundary4source",boundary4source+""));
    if(rowName!=null)
      ref.add(new StringRefAddr("rowName",rowName));
    if(versionNumber!=null)
      ref.add(new StringRefAddr("versionNumber",versionNumber));
    if(blockSize!=null)
      ref.add(new StringRefAddr("blockSize",blockSize));
    if(deletesAreVisible!=null)
      ref.add(new StringRefAddr("deletesAreVisible",deletesAreVisible));
    if(missingMemoFile!=null)
      ref.add(new StringRefAddr("missingMemoFile",missingMemoFile));
    if(loadIndices!=null)
      ref.add(new StringRefAddr("loadIndices",loadIndices));
    // Flag entries hold the stored "true" or "false" strings and are left out while unset, so
    // rebuilt instances keep the same getter defaults.
    if(odbcTrimBehavior!=null) 
      ref.add(new StringRefAddr("ODBCTrimBehavior",odbcTrimBehavior));
    if(caseInsensitive!=null)
      ref.add(new StringRefAddr("caseInsensitive",caseInsensitive));
    if(emptyDecimalAsZero!=null)
      ref.add(new StringRefAddr("emptyDecimalAsZero",emptyDecimalAsZero));
    if(emptyStringAsNull!=null)
      ref.add(new StringRefAddr("emptyStringAsNull",emptyStringAsNull));
    if(otherExtension!=null)
      ref.add(new StringRefAddr("otherExtension",otherExtension));
    if(firstRowHasNames!=null)
      ref.add(new StringRefAddr("firstRowHasNames",firstRowHasNames));
    return ref;
  }
} // class HxttDataSource
