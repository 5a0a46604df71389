/*
 * Holds one roster row's attributes in public fields, with no checks between them. setField fills
 * one field from a string, picked by a numeric field code. toBytes writes a fixed subset of the
 * fields to a byte array. isLinked and adjustCount read or update single fields in place.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record of roster row attributes that can be serialized.
 *
 */
public final class PageRecord
{

  /** record specific fields */
  public int contactId = -1;
  public int groupId = -1;
  public int maxSize = -1;
  /**
   * setField fills these bytes by casting a parsed int, which keeps only the low 8 bits, so "300"
   * (0x12C) is stored as 44 (0x2C).
   */
  public byte scale , websiteType , emailType , phoneType , mobileType , workType , type ,
      addressType;
  /**
   * toBytes writes ten of these strings; url, extra, note and detail-free fields like mobile are
   * set only through setField or the constructors.
   */
  public String url , extra , mobile , work , userName , nickname ,
      address , email , notes , note , officePhone , website , detail;
  public int presence , memberCount;
  public int status;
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
    DataOutputStream dout = null;
    try
    {
      // The byte buffer grows as needed, so the record has no fixed size limit beyond what
      // writeUTF allows per string.
      bout = new ByteArrayOutputStream ();
      dout = new DataOutputStream ( bout );
      // A reader must take two ints and then ten UTF strings in exactly this order, since the
      // bytes hold no field names or count.
      dout.writeInt ( aEntry.contactId );
      dout.writeInt ( aEntry.groupId );
      // A null string is written as "¤", so a reader cannot tell null apart from a field whose
      // value really is "¤".
      dout.writeUTF ( aEntry.nickname != null ? aEntry.nickname : "¤" );
      dout.writeUTF ( aEntry.detail == null ? "¤" : aEntry.detail  );
      dout.writeUTF ( aEntry.userName == null ? "¤" : aEntry.userName   );
      dout.writeUTF ( aEntry.mobile != null ? aEntry.mobile : "¤" );
      dout.writeUTF ( aEntry.work == null ? "¤" : aEntry.work   );
      dout.writeUTF ( aEntry.address != null ? aEntry.address : "¤" );
      dout.writeUTF ( aEntry.email == null ? "¤" : aEntry.email   );
      dout.writeUTF ( aEntry.notes != null ? aEntry.notes : "¤" );
      dout.writeUTF ( aEntry.officePhone == null ? "¤" : aEntry.officePhone   );
      dout.writeUTF ( aEntry.website != null ? aEntry.website : "¤" );
      dout.flush ();
    } catch ( java.lang.Exception e )
    {

      // Any failure, including a string longer than writeUTF allows, is passed on to the caller.
      throw e;
    } finally
    {
      if ( bout != null )
        bout.close ();
      if ( dout != null )
        dout.close ();
    }

    bout.close ();
    dout.close ();
    // Closing a ByteArrayOutputStream has no effect on its contents, so the bytes are still
    // returned after the closes above.
    return bout.toByteArray ();
  }

  public final boolean isLinked()
  {
    // Nickname, detail, notes and officePhone are not checked, so a record holding only those fields
    // is not linked.
    if ( userName == null && mobile == null && work == null && address == null && email == null
        && website == null )
      return false;
    return true;
  }

  public final void adjustCount ( int aType , int aValue ) 
  {
    // Only a type of 0 increments memberCount. Every other value decrements it, and aValue is
    // ignored.
    if ( aType == 0 )
      memberCount++;
    else
      memberCount--;
  }

  public final void setField(int aField, String aValue)
  {
    // Numeric codes go through Integer.parseInt, which throws NumberFormatException on a
    // non-numeric value; a code with no case leaves the record unchanged.
    switch (aField)
    {
      case 58:
        phoneType = (byte) Integer.parseInt(aValue);
        break;
      case 69:
        type = (byte) Integer.parseInt(aValue);
        break;
      case 60:
        mobileType = (byte) Integer.parseInt(aValue);
        break;
      case 70:
        scale  = (byte) Integer.parseInt (aValue);
        break;
      case 53:
        // contactId, groupId and presence keep the full int, unlike the byte fields.
        contactId = Integer.parseInt (aValue);
        break;
      case 54:
        groupId = Integer.parseInt (aValue);
        break;
      case 82:
        websiteType  = (byte) Integer.parseInt (aValue);
        break;
      case 80:
        emailType  = (byte) Integer.parseInt (aValue);;
        break;
      case 78:
        addressType  = (byte) Integer.parseInt (aValue);;
        break;
      case 76:
        workType  = (byte) Integer.parseInt (aValue);
        break;
      case 92:
        presence  = Integer.parseInt (aValue);
        break;
      case 1:
        detail = aValue;
        break;
      case 57:
        userName = aValue;
        break;
      case 59:
        mobile = aValue;
        break;
      case 4:
        nickname =aValue;
        break;
      case 75:
        work = aValue;
        break;
      case 77:
        address = aValue;
        break;
      case 79:
        email = aValue;
        break;
      case 91:
        notes = aValue;
        break;
      case 81:
        website = aValue;
        break;
      case 2:
        officePhone = aValue;
        break;
      case 55:
        url = aValue;
    } 
  }
  

  /**
   * Builds a row with status 1 and the given nickname, group and type; type is cast to byte, so
   * only its low 8 bits are kept.
   */
  public PageRecord ( String nickname , int type , int groupId , int aTiming ) 
  {
    status = 1;
    this.nickname = nickname;
    this.groupId = groupId;
    this.type = (byte) type;
    
    
  }

  /**
   * Only url and groupId are set; contactId and maxSize stay -1 and every other field keeps its
   * default.
   */
  public PageRecord ( String aUrl , int aGroupId , boolean aFlag , int aValue ) 
  {
    this.url = aUrl;
    this.groupId = aGroupId;
  }

  public PageRecord ( ) 
  {
  }

 
}
