/*
 * Builds a text request for one numeric command, sends it as the query of an HTTP GET, and reads
 * the whole reply as UTF-8, with up to two attempts. sendRequest is the entry point: buildRequest
 * fills the shared url and message fields from GameData and CommandQueue statics, fetchResponse
 * sends message to url, and closeStreams releases the connection that fetchResponse keeps in
 * fields. Each request is a two-character command code followed by fields, each preceded by its
 * length as formatted by CommandQueue.padLeft(len, 2). On success the trimmed reply is left in
 * response. disconnect can be called from another thread to close the connection and wake any
 * thread waiting on this object.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ServerConnection{

	/**
	 * Written by the build methods and read by fetchResponse, so buildRequest must run before each
	 * fetch.
	 */
	private String url;
	private String message;

  HttpConnection connection = null;
  InputStream inputStream = null;
  OutputStream outputStream = null;  
  DataOutputStream dataOutput = null;
  DataInputStream dataInput = null;
  /**
   * Holds the trimmed reply of the last successful sendRequest and is not cleared when a request
   * fails.
   */
  public String response;   
  /**
   * Checked before each attempt in sendRequest; an abort before any reply makes sendRequest return
   * false without clearing the queue.
   */
  public boolean aborted = false;

  /**
   * Constructor
   */
  public ServerConnection()
  {
    aborted=false;
  }


  /**
   * closeStreams runs without the lock, so it can close a connection that sendRequest is still
   * reading; notify then waits for the monitor, which sendRequest holds until it returns.
   */
  public void disconnect()
  {
    try{
      closeStreams();
      connection = null;

      synchronized(this)
      {
        notify();
      }
    }
    catch(Exception e){}
  }


  /**
   * Returns true when a reply was accepted and stored in response, and false on abort or after the
   * failure handling below.
   */
  public synchronized boolean sendRequest(byte requestType)
  {
    buildRequest(requestType);

    // Recorded before fetching because fetchResponse picks its read buffer size from this command.
    GameData.currentCommand=requestType;

    boolean errorFlag=false;
    
    String inputData="";
    int callCount = 0;    
    // At most two attempts are made: a failure increments callCount, and any accepted reply or
    // rejected response code sets it to 2.
    while(callCount < 2)
    {
      try 
      {
        errorFlag=false;
        
        if(aborted) 
          break;
                  
        inputData = fetchResponse(url);
                          
        // An empty reply makes substring throw, which the catch below counts as a failed attempt
        // just like a null reply.
        if (inputData == null)
          errorFlag = true;          
        else {
          // A valid reply starts with one of the known status characters
          char chars = inputData.substring(0,1).charAt(0);
          if ((chars != '0') && (chars != '1') && (chars != '8') && (chars != '9') && (chars != '7') && (chars != 'L')  && (chars != '3') && (chars != '-'))
            errorFlag = true;
        }    
  
        if (! errorFlag)
        {
          inputData=inputData.trim();
                              
          // When GameData.responseCode is set and is not the "30" literal, only a retried attempt
          // seeing the "L3" literal is accepted, and it queues command 4; any other code marks the
          // attempt failed and stops retrying.
          if ((GameData.responseCode != "30") && (GameData.responseCode != null))
          {
            if ((callCount >= 1) && (GameData.responseCode == "L3"))
            {
              errorFlag=false;
              GameData.responseCode="";
              CommandQueue.enqueue((byte) 4);
            }
            else
            {
              errorFlag=true;
              callCount=2;          
            }
          }
          // Ends the loop after any reply that passed the status check, whether it is accepted or
          // rejected by code.
          callCount=2;
        }    
      }
      catch (Exception e) 
      {
        errorFlag=true;
      }
      
      // A failure raises both the local and the GameData counters; a rejected code reaches here
      // with callCount 2, so it becomes 3 and no retry happens.
      if (errorFlag){
        try { 
          callCount++; 
          GameData.callCounter++;
          closeStreams();
        } 
        catch (Exception e) {}
      }
      else
      {
        callCount=2;
      }
      
    }

    // Example: a null reply, then "1abc", gives callCount 1, then 2 with no error, so response
    // becomes "1abc". Two null replies give callCount 2 with an error, which clears the queue and
    // sets responseCode to "0".
    if((callCount >= 2) & errorFlag)
    {    
      CommandQueue.clearQueue();
      GameData.responseCode="0";
      return false;
    }

    // An abort before any fetch leaves inputData as the empty initial value.
    if(inputData.equals(""))
      return false;

    response=inputData;
      
    return true;
  }


  
  /**
   * Codes without a case, such as 7 or 14, leave url and message from the previous request, so
   * that request is sent again.
   */
  private void buildRequest(byte requestType)
  {
    switch(requestType)
    {
      case 0: {buildRegServerRequest(); break;}
      case 1: {buildLoginRequest(); break;}
      case 2: {buildServerListRequest(); break;}
      case 3: {buildEnterHallRequest(); break;}
      case 4: {buildRoomListRequest(); break;}
      case 5: {buildSeatListRequest(); break;}
      case 6: {buildRequestSeatRequest(); break;}
      case 8: {buildLeaveSeatRequest(); break;}
      case 9: {buildWaitPlayersRequest(); break;}
      case 10: {buildListenMessageRequest(); break;}
      case 11: {buildSendMessageRequest(); break;}
      case 12: {buildUpdateScoreRequest(); break;}
      case 16: {buildEndGameRequest(); break;}
      case 15: {buildEndGameAckRequest(); break;}
      case 13: {buildExitServerRequest(); break;}
      case 17: {buildAdTextsRequest(); break;}
    }
  }


  /**
   * The "01" literal sits between the password and the gender, which is appended with no length
   * prefix.
   */
  private void buildRegServerRequest()
  {
    url=CommandQueue.serverUrl+"/RegServer/Game.reg";
    message="11"+CommandQueue.padLeft(GameData.userName.length(),2)+GameData.userName+
              CommandQueue.padLeft(GameData.password.length(),2)+GameData.password+"01"+
              GameData.gender+
              CommandQueue.padLeft(GameData.avatar.trim().length(),2)+GameData.avatar.trim();
  }
  
  private void buildLoginRequest()
  {
    GameData.pendingText="正在登陆服务器...";
    url=CommandQueue.serverUrl+"/LoginServer/Game.login";
    message="12"+CommandQueue.padLeft(GameData.userName.length(),2)+GameData.userName+
              CommandQueue.padLeft(GameData.password.length(),2)+GameData.password;
    if (GameData.avatar.trim().equals("")==false)
      message+=CommandQueue.padLeft(GameData.avatar.trim().length(),2)+GameData.avatar.trim();
  }
  
  private void buildServerListRequest()
  {
    GameData.pendingText="正在请求服务器列表...";
    url=GameData.serverListUrl;
    // The itemHeight and listMode prefixes are the lengths of the literals 10 and 1, which are 2
    // and 1 whatever the values hold.
    message="13"+CommandQueue.padLeft((""+GameData.userName).length(),2)+GameData.userName+
              CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
              CommandQueue.padLeft(String.valueOf(10).length(),2)+GameData.itemHeight+
              CommandQueue.padLeft(String.valueOf(1).length(),2)+GameData.listMode+
              CommandQueue.padLeft(GameData.platformName.length(),2)+GameData.platformName+
              CommandQueue.padLeft(GameData.networkCode.length(),2)+GameData.networkCode;
  }
  
    
  private void buildEnterHallRequest()
  {
    GameData.pendingText="正在进入大厅...";
    // The host path from serverUrls is joined to the resource name with no separator added.
    url=GameData.serverUrls[GameData.serverIndex]+"Game.login";
    message="21"+CommandQueue.padLeft(GameData.userName.length(),2)+GameData.userName+
              CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId;
  }

    
  private void buildRoomListRequest()
  {
    GameData.pendingText="正在请求房间列表...";
    url=GameData.serverUrls[GameData.serverIndex]+"Game.hall";
    message="22"+CommandQueue.padLeft(GameData.userName.length(),2)+GameData.userName+
              CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId;
  }
  
  
  private void buildSeatListRequest()
  {
    GameData.pendingText="正在请求座位列表...";
    url=GameData.serverUrls[GameData.serverIndex]+"Game.hall";
    message="23"+CommandQueue.padLeft(CommandQueue.userId.length(),2)+CommandQueue.userId+
              CommandQueue.padLeft(String.valueOf(GameData.roomIndex).length(),2)+String.valueOf(GameData.roomIndex).trim();
  }
  
  
  private void buildExitServerRequest()
  {
    GameData.pendingText="正在退出服务器...";
    url=GameData.serverUrls[GameData.serverIndex]+"game.game";
    message="42"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
              CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
              CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat;
  }
  
  
  private void buildRequestSeatRequest()
  {
    GameData.pendingText="正在请求座位...";
    url=GameData.serverUrls[GameData.serverIndex]+"Game.hall";
    message="25"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
              CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+""+String.valueOf(GameData.selectedTable)+
              CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat;
  }
  
  
  private void buildLeaveSeatRequest()
  {
    GameData.pendingText="正在离开座位...";
    url=GameData.serverUrls[GameData.serverIndex]+"Game.hall";
    message="26"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
              CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
              CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat;
  }
  
  
  private void buildWaitPlayersRequest()
  {
    GameData.pendingText="等待其它玩家...";
    url=GameData.serverUrls[GameData.serverIndex]+"game.hall";
    // The fourth field is headerList[5], so headerList must have at least six entries.
    message="27"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
              CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
              CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat+
              CommandQueue.padLeft(String.valueOf(GameData.headerList[5]).length(),2)+GameData.headerList[5];
  }
  
  
  private void buildSendMessageRequest()
  {
    GameData.pendingText="正在发送消息...";
    url=GameData.serverUrls[GameData.serverIndex]+"game.game";
    message="32"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
               CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
               CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat+
               "01"+"0";
    String gameData=CommandQueue.padLeft(String.valueOf(GameData.sendPage).length(),2)+String.valueOf(GameData.sendPage).trim();
    // Drains GameData.outgoingItems. Each entry is sent length-prefixed and then removed, so a second
    // call sends none.
    while(GameData.outgoingItems.size() > 0)
    {
      gameData+=CommandQueue.padLeft(GameData.outgoingItems.elementAt(0).toString().trim().length(),2)+GameData.outgoingItems.elementAt(0).toString().trim();
      GameData.outgoingItems.removeElementAt(0);
    }
    // gameData always holds at least the sendPage field, and the whole block gets its own length
    // prefix.
    message+=CommandQueue.padLeft(gameData.length(),2)+gameData+CommandQueue.padLeft(String.valueOf(GameData.lastPageSeen).length(),2)+
               String.valueOf(GameData.lastPageSeen);
  }
  
  
  private void buildListenMessageRequest()
  {
    GameData.pendingText="正在监听消息...";
    url=GameData.serverUrls[GameData.serverIndex]+"game.game";
    message="31"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
               CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
               CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat+
               CommandQueue.padLeft(String.valueOf(GameData.lastPageSeen).length(),2)+String.valueOf(GameData.lastPageSeen).trim();
  }
  
  
  /**
   * Shares code "40" with buildEndGameAckRequest; the last field is 0 here and 1 there.
   */
  private void buildEndGameRequest()
  {
    GameData.pendingText="正在请求结束游戏...";
    url=GameData.serverUrls[GameData.serverIndex]+"game.game";
    message="40"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
               CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
               CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat+
               CommandQueue.padLeft(String.valueOf(0).length(),2)+(0);
  }
  
  
  private void buildEndGameAckRequest()
  {
    GameData.pendingText="正在请求结束游戏...";
    url=GameData.serverUrls[GameData.serverIndex]+"game.game";
    message="40"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
               CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
               CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat+
               CommandQueue.padLeft(String.valueOf(0).length(),2)+(1);
  }
  
  
  private void buildUpdateScoreRequest()
  {
    GameData.pendingText="正在更新用户积分...";
    // lastResult 0 gives -scoreStep, 1 gives +scoreStep, and 2 or any other value gives 0. The
    // byte cast wraps values outside -128..127; for example, a scoreStep of 200 sends -56.
    byte scoreChange=0;
    if (GameData.lastResult==0)
    {
      scoreChange=(byte)(0-GameData.scoreStep);
    } else
    if (GameData.lastResult==1)
    {
      scoreChange=(byte)(GameData.scoreStep);
    } else
    if (GameData.lastResult==2)
    {
      scoreChange=0;
    }
    url=GameData.serverUrls[GameData.serverIndex]+"game.game";
    message="41"+CommandQueue.padLeft(String.valueOf(CommandQueue.userId).length(),2)+CommandQueue.userId+
               CommandQueue.padLeft(String.valueOf(GameData.selectedTable).length(),2)+GameData.selectedTable+
               CommandQueue.padLeft(String.valueOf(GameData.selectedSeat).length(),2)+GameData.selectedSeat+
               CommandQueue.padLeft(String.valueOf(scoreChange).length(),2)+(scoreChange);
  }
  
  
  private void buildAdTextsRequest()
  {
    url=GameData.adUrl;
    message="14"+
                CommandQueue.padLeft(String.valueOf(GameData.itemHeight).length(),2)+String.valueOf(GameData.itemHeight).trim()+
                CommandQueue.padLeft(GameData.platformName.length(),2)+GameData.platformName+
                CommandQueue.padLeft(String.valueOf(GameData.helpVersion).length(),2)+(GameData.helpVersion)+
                CommandQueue.padLeft(String.valueOf(GameData.cacheVersion).length(),2)+(GameData.cacheVersion)+
                CommandQueue.padLeft(String.valueOf(GameData.welcomeVersion).length(),2)+GameData.welcomeVersion;
  }  
  

 
  /**
   * Sends the message field, not a parameter, as the query, and returns null when opening or
   * requesting fails.
   */
  private String fetchResponse(String url) throws IOException
  {
    String string = null;
    try
    {
      // The message goes into the query string, so urlEncode must escape every character outside
      // its safe set.
      url = url + "?message="+ urlEncode(message);

    	connection = (HttpConnection)Connector.open(url);                    	
      connection.setRequestMethod(HttpConnection.GET);
      dataInput = connection.openDataInputStream();		
  
      // The reply is larger for commands 17, 5 and 4, so they read in 500-byte chunks, others in
      // 200-byte chunks; the size affects chunking, not the reply limit.
      byte pomBuffer[] = (GameData.currentCommand==17 || GameData.currentCommand==5 || GameData.currentCommand==4)?(new byte[500]):(new byte[200]);

      // The reply is read to its end, as it may arrive in several chunks and outgrow the buffer.
      ByteArrayOutputStream received = new ByteArrayOutputStream(pomBuffer.length);
      try
      {
        for (int count; (count = dataInput.read(pomBuffer)) != -1; )
          received.write(pomBuffer, 0, count);
      }
      catch(Exception e){}

      string=null;
      try
      {
        string=new String(received.toByteArray(), "UTF-8");
      }
      catch(Exception e){}
    }
    catch(Exception e)
    {
      // Failures while opening return null, which sendRequest counts as a failed attempt. Read and
      // decode errors are swallowed above, so what was read before a read error still decodes.
      return null; 
    }
    finally
    {
        closeStreams();
    }

    // Reached only when opening succeeded; the early null return skips clearing pendingText,
    // though finally still closes the streams.
    GameData.pendingText="";
    dataInput = null;
    connection = null;

    return string;
  }

    
  /**
   * Closes what fetchResponse opened; outputStream and dataOutput are not touched here.
   */
  public void closeStreams()
  {
      try
      {
          // Close data streams.
          if(dataInput != null)
          try { dataInput.close(); } catch (Exception ignored) {}

          // Close connection.
          if(connection != null)
          try { connection.close(); } catch (Exception ignored) {}
      }
      catch(Exception e)
        {
      }
      // Runs on every call, including after each failed attempt and from disconnect.
      System.gc();
      Thread.yield();
  }



  /**
   * Letters, digits and . _ - * pass through, a space becomes '+', and every other character
   * becomes one %XY per UTF-8 byte.
   */
  static String urlEncode(String s)              
	{           
    //UTF-8 by default 
    int initialSize=10; 
    
    StringBuffer result = new StringBuffer();                                  
    ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize); 
    OutputStreamWriter writer = null;    
    try 
    {
      writer = new OutputStreamWriter(baos, "UTF-8");    
    } catch (UnsupportedEncodingException ignored) {         
      // use default encoding
      writer = new OutputStreamWriter(baos);      
    }
    
    // Characters are encoded one at a time, so the byte buffer holds only the current character's
    // bytes.
    char chars[] = s.toCharArray();                                  
    int len = s.length();
    for (int i=0; i < len; i++) 
    {                 
      char c = chars[i]; 
      if (    ((c >= 'a') && (c <= 'z'))
          ||  ((c >= 'A') && (c <= 'Z'))
          ||  ((c >= '0') && (c <= '9'))
          ||  (c=='.') 
          || (c=='_') 
          || (c=='-') 
          || (c=='*')
         ) 
      {
        result.append(c);        
      } 
      else if (c == ' ')
      {
        result.append('+');
      }
      else
      {                       
        // If writing fails, the buffer is reset and the character is left out of the result.
        try 
        {                    
          writer.write(c);           
          writer.flush();         
        } catch(IOException ignored) {                  
          baos.reset();                    
          continue;                 
        }                
        // Example: 'é' encodes to the bytes C3 A9, giving "%C3%A9"; '/' gives the single byte 2F,
        // so "%2F".
        byte[] ba = baos.toByteArray(); 
        for (int j=0; j < ba.length; j++)
        {                        
            // The mask and shift take the high and low four bits of the byte, so the index is
            // always 0 to 15 even when the byte is negative.
            char ch = HEX_DIGITS[ ( ba[j] & 0xf0) >> 4];
            char cl = HEX_DIGITS[ ( ba[j] & 0x0f)];                      
            result.append('%'); 
            result.append(ch);                            
            result.append(cl);             
        }
        baos.reset();
      } 
    }
    return result.toString(); 
  }
  
  /**
   * Filled by the static block below when the class loads, before urlEncode can run.
   */
  private final static char HEX_DIGITS[] = new char[16];

  /**
   * Static initialzier
   */
  static
  {
    // Fills indexes 0 to 9 with '0' to '9' and 10 to 15 with 'A' to 'F', so escapes come out in
    // uppercase hex.
    for (int i = '0', j = 0; i <= '9'; i++,j++)
    {
      HEX_DIGITS[j] = (char) i;
    }
    for (int i = 'A', j = 10; i <= 'F'; i++,j++)
    {
        HEX_DIGITS[j] = (char) i;
    }
  }
}
