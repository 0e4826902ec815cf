/*
 * Produces a multipart/form-data body as an InputStream. Fields queued with appendData or
 * appendFile go into three parallel Vectors. Each read first drains staged header and boundary
 * bytes from buffer; state 0 stages the opening boundary, then each queued part is taken from the
 * front of the Vectors and its header staged. A file part then streams its file's bytes until end
 * of file, after which the next boundary is staged. Once no parts remain, read returns -1.
 * getContentType names the fixed boundary for the request header.
 */
package ice.pilots.html4;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

//-----------------------------------------------------------------------------
class MultipartEncoder extends InputStream
{
  
  private boolean started = false;
  private Vector names;
  private Vector values;
  private Vector fileNames;
  
  /**
   * Fixed boundary used in every delimiter and in getContentType.
   */
  private static String BOUNDARY = "AaB03x";
  
  /**
   * One-byte array that lets read() reuse read(byte[]).
   */
  private byte[] singleByte = new byte[1];
  
  /**
   * Holds header and boundary bytes not yet returned; it starts at 8192 bytes and grows for a text
   * part that does not fit, since a part is copied in whole.
   */
  private byte[] buffer;   
  /**
   * Next staged byte to return.
   */
  private int bufferPos;
  /**
   * End of the staged bytes; bufferPos and bufferLen are both reset to 0 once drained.
   */
  private int bufferLen;
  /**
   * 0 before the opening boundary, 1 while parts remain, 2 once the body is finished.
   */
  private int state = 0;
  
  /**
   * Open file of the part being sent, or null between parts.
   */
  private InputStream currentStream; 

  
  //-----------------------------------------------------------------------------
  MultipartEncoder(){
    names = new Vector();
    values = new Vector();
    fileNames = new Vector();
    
    buffer = new byte[8192];
  }
  
  //-----------------------------------------------------------------------------
  synchronized void appendData(String name, String value)
  {
    // A null name or value is ignored and nothing is queued.
    if (name == null || value == null) return;
    names.addElement(name);
    values.addElement(value);
    fileNames.addElement(null);
  }

  //-----------------------------------------------------------------------------
  synchronized void appendFile(String name, String value)
  {
    // fileNames runs alongside names, with the name for a file and null for a text field, so a
    // text field sharing a file field's name is still sent as text.
    if (name == null || value == null) return;
    names.addElement(name);
    values.addElement(value);
    fileNames.addElement(name);
  }

  //-----------------------------------------------------------------------------
  public int read() throws IOException {
    int x = read(singleByte);  
    if(x == -1) return -1;
    // Masking gives 0 to 255, keeping -1 free for end of stream.
    return singleByte[0] & 0xff;
    }
    
  //-----------------------------------------------------------------------------
  public int read(byte b[]) throws IOException {
    
    if(bufferPos < bufferLen){//copy from buffer
      
      // When more is staged than b holds, b is filled and the rest kept: 10 staged bytes and a
      // 4-byte array return 4 and leave bufferPos at 4.
      if(bufferLen - bufferPos > b.length){
        System.arraycopy(buffer,bufferPos,b,0,b.length);
        bufferPos += b.length;
        return b.length;
      }
      
      System.arraycopy(buffer,bufferPos,b,0,bufferLen - bufferPos);
      int x = bufferLen - bufferPos;
      bufferLen = 0;
      bufferPos = 0;
      return x;  
    }
    
    //everythig has been written
    if(state == 2) return -1;
    
    // While a file part is open its bytes pass straight through without going through buffer.
    if(currentStream != null){
      int x = currentStream.read(b);
      if(x != -1) return x;
      else{ //end of stream
        currentStream.close();
        currentStream = null;
        byte[] line = null;
        // At a file's end the next delimiter is staged: a closing one ending in -- when the queue
        // is empty, otherwise a separator.
        if(names.size() != 0)
          line = (new StringBuffer()).append("\r\n--").append(BOUNDARY).append("\r\n").toString().getBytes();
        else    
          line = (new StringBuffer()).append("\r\n--").append(BOUNDARY).append("--\r\n").toString().getBytes();
        
        System.arraycopy(line,0,buffer,0,line.length);
        bufferLen = line.length;
        // Calls itself to return the staged delimiter.
        return read(b);
      }
    }
    
    
    // The opening boundary is staged once.
    if(state == 0){
      byte[] firstln =  boundaryLine().toString().getBytes();
      System.arraycopy(firstln,0,buffer,0,firstln.length);
      bufferLen = firstln.length;
      state = 1;
      return read(b);
    }
    
    // Empty queue with no staged bytes ends the body.
    if(names.size() == 0) {
      state = 2;
      return -1;
    }
    
    // read the next part
    String name = (String)names.elementAt(0);
    String value = (String)values.elementAt(0);
    
    if(fileNames.elementAt(0) != null){ //starting sending a file
      StringBuffer sb = new StringBuffer();
      // fileHeader opens the file before the entry is removed, so if opening throws the entry
      // stays queued.
      currentStream = fileHeader(name,value,sb);
      byte[] data = sb.toString().getBytes();
      System.arraycopy(data,0,buffer,0,data.length);
      bufferLen = data.length;
      names.removeElementAt(0);
      values.removeElementAt(0);
      fileNames.removeElementAt(0);
      
      return read(b);
    }
    else{ //text
      // String.getBytes() uses the platform default charset.
      byte[] data = partHeader(name,value).toString().getBytes();
      // A text part is copied whole, so the buffer is enlarged when the part does not fit.
      if(data.length > buffer.length) buffer = new byte[data.length];
      System.arraycopy(data,0,buffer,0,data.length);
      bufferLen = data.length;
      names.removeElementAt(0);
      values.removeElementAt(0);
      fileNames.removeElementAt(0);
      return read(b);
    }
  }
  //-----------------------------------------------------------------------------
  private StringBuffer partHeader(String name, String value){
    StringBuffer sb = new StringBuffer();
    
    sb.append("content-disposition: form-data; name=\"").append(name).append("\"");
    sb.append("\r\n");
    sb.append("\r\n");
    sb.append(value);
    sb.append("\r\n");
    sb.append("--").append(BOUNDARY);
    // Runs before the entry is removed, so a size of 1 marks the last part and gets the closing
    // delimiter.
    if(names.size()==1) sb.append("--");
    sb.append("\r\n");
    
    return sb;
  }
  //-----------------------------------------------------------------------------
  private InputStream fileHeader(String name, String value, StringBuffer sb) throws IOException {
	    // The value is both the filename in the header and the path opened.
	    sb.append("content-disposition: form-data; name=\"").append(name).append("\";")
	    .append(" filename=\"").append(value).append("\"");
	    sb.append("\r\n");
	    sb.append("Content-Type: application/octet-stream");
	    sb.append("\r\n");
	    sb.append("\r\n");
	    
	    return new FileInputStream(value);
  }
  //-----------------------------------------------------------------------------
  private StringBuffer boundaryLine(){
    StringBuffer sb = new StringBuffer();
    
    sb.append("--").append(BOUNDARY);
    sb.append("\r\n");
    return sb;
  }
  
  //-----------------------------------------------------------------------------
  String getContentType(){
    // The boundary given here has to match the one written into the body.
    return new String("multipart/form-data; boundary=" + BOUNDARY);
  }
}
