package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record of page attributes that can be serialized.
 *
 */
public final class PageRecord
{

  /** record specific fields */
  public int pageWidth = -1;
  public int pageHeight = -1;
  public int maxSize = -1;
  public byte scale , align , style , typeCode , priority , level , kind ,
      mode;
  public String link , extra , keywords , summary , description , title ,
      author , footer , body , note , label , header , url;
  public int count , counter;
  public int depth;
  public boolean enabled;

  /**
   * This method returns an array of bytes representing the PageRecord object given.
   *
   * @param aEntry    the entry to be converted into an array of bytes.
   */
  public static final byte[] toBytes ( PageRecord aEntry ) 
      throws IOException
  {
    ByteArrayOutputStream bout = null;
    DataOutputStream as = null;
    try
    {
      bout = new ByteArrayOutputStream ();
      as = new DataOutputStream ( bout );
      // The fields are written in a fixed order: two ints, then ten UTF strings. A reader has to
      // read them back in exactly this order.
      as.writeInt ( aEntry.pageWidth );
      as.writeInt ( aEntry.pageHeight );
      // A null string is written as the marker "¤" because writeUTF cannot write null, so a reader
      // cannot tell a null apart from a real "¤".
      as.writeUTF ( aEntry.title != null ? aEntry.title : "¤" );
      as.writeUTF ( aEntry.url == null ? "¤" : aEntry.url  );
      as.writeUTF ( aEntry.description == null ? "¤" : aEntry.description   );
      as.writeUTF ( aEntry.keywords != null ? aEntry.keywords : "¤" );
      as.writeUTF ( aEntry.summary == null ? "¤" : aEntry.summary   );
      as.writeUTF ( aEntry.author != null ? aEntry.author : "¤" );
      as.writeUTF ( aEntry.footer == null ? "¤" : aEntry.footer   );
      as.writeUTF ( aEntry.body != null ? aEntry.body : "¤" );
      as.writeUTF ( aEntry.label == null ? "¤" : aEntry.label   );
      as.writeUTF ( aEntry.header != null ? aEntry.header : "¤" );
      as.flush ();
    } catch ( java.lang.Exception e )
    {

      // Any failure, including a string longer than writeUTF allows, is passed on to the caller.
      throw e;
    } finally
    {
      if ( bout != null )
        bout.close ();
      if ( as != null )
        as.close ();
    }

    // Both streams are closed again here after the finally block. Closing a ByteArrayOutputStream
    // has no effect, so toByteArray still returns the written bytes.
    bout.close ();
    as.close ();
    return bout.toByteArray ();
  }

  public final boolean hasContent()
  {
    // Title, url, body and label are not checked, so a record holding only those fields reports no
    // content.
    if ( description == null && keywords == null && summary == null && author == null && footer == null
        && header == null )
      return false;
    return true;
  }

  public final void adjustCounter ( int aType , int aValue ) 
  {
    // Only a type of 0 increments the counter. Every other value decrements it, and aValue is
    // ignored.
    if ( aType == 0 )
      counter++;
    else
      counter--;
  }

  /**
   * A field code with no matching case is ignored and changes nothing.
   */
  public final void setField(int aField, String aValue)
  {
    switch (aField)
    {
      case 58:
        // Numeric fields are parsed with Integer.parseInt, so text that is not a number throws
        // NumberFormatException. The byte cast keeps only the low 8 bits, so 300 becomes 44.
        typeCode = (byte) Integer.parseInt(aValue);
        break;
      case 69:
        kind = (byte) Integer.parseInt(aValue);
        break;
      case 60:
        priority = (byte) Integer.parseInt(aValue);
        break;
      case 70:
        scale  = (byte) Integer.parseInt (aValue);
        break;
      case 53:
        pageWidth = Integer.parseInt (aValue);
        break;
      case 54:
        pageHeight = Integer.parseInt (aValue);
        break;
      case 82:
        align  = (byte) Integer.parseInt (aValue);
        break;
      case 80:
        style  = (byte) Integer.parseInt (aValue);;
        break;
      case 78:
        mode  = (byte) Integer.parseInt (aValue);;
        break;
      case 76:
        level  = (byte) Integer.parseInt (aValue);
        break;
      case 92:
        count  = Integer.parseInt (aValue);
        break;
      case 1:
        url = aValue;
        break;
      case 57:
        description = aValue;
        break;
      case 59:
        keywords = aValue;
        break;
      case 4:
        title =aValue;
        break;
      case 75:
        summary = aValue;
        break;
      case 77:
        author = aValue;
        break;
      case 79:
        footer = aValue;
        break;
      case 91:
        body = aValue;
        break;
      case 81:
        header = aValue;
        break;
      case 2:
        label = aValue;
        break;
      case 55:
        link = aValue;
    } 
  }
  

  public PageRecord ( String url , int type , int aSize , int aTiming ) 
  {
    depth = 1;
    this.title = url;
    this.pageHeight = aSize;
    this.kind = (byte) type;
    
    
  }

  public PageRecord ( String aLink , int aSize , boolean aFlag , int aValue ) 
  {
    this.link = aLink;
    this.pageHeight = aSize;
  }

  public PageRecord ( ) 
  {
  }

 
}
