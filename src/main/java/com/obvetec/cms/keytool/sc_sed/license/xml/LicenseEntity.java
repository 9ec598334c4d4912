/*
 * Simple XML mapping for a license root element: one signature attribute, the token element and
 * the text of the other child elements, each kept as an unparsed string. The framework fills the
 * private fields by reflection during deserialisation, and the getters only hand them back;
 * nothing here checks or interprets any value.
 */
package com.obvetec.cms.keytool.sc_sed.license.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "license")
public class LicenseEntity
{
  /**
   * Taken from an attribute on the root element rather than from a child element.
   */
  @Attribute(name = "signature")
  private String signature;

  @Element(name = "changepin")
  private String changepin;

  /**
   * The XML element is named certificates, while the field and its getter use the singular.
   */
  @Element(name = "certificates")
  private String certificate;

  @Element(name = "cardinformation")
  private String cardinformation;

  @Element(name = "information")
  private String information;

  @Element(name = "cardsettings")
  private String cardsettings;

  @Element(name = "reset")
  private String reset;

  @Element(name = "unblock")
  private String unblock;

  @Element(name = "token")
  private TokenEntity token;

  /**
   * customerlogo and customerlogohash are the only optional entries and stay null when absent; a
   * missing required element makes deserialisation fail.
   */
  @Element(name = "customerlogo", required = false)
  private String customerlogo;

  @Element(name = "customerlogohash", required = false)
  private String customerlogohash;

  /**
   * @return the signature
   */
  public String getSignature()
  {
    return signature;
  }

  /**
   * @return the certificates element
   */
  public String getCertificate()
  {
    return certificate;
  }

  /**
   * @return the cardinformation element
   */
  public String getCardinformation()
  {
    return cardinformation;
  }

  /**
   * @return the cardsettings element
   */
  public String getCardsettings()
  {
    return cardsettings;
  }

  /**
   * @return the reset element
   */
  public String getReset()
  {
    return reset;
  }

  /**
   * @return the information element
   */
  public String getInformation()
  {
    return information;
  }

  /**
   * @return the unblock element
   */
  public String getUnblock()
  {
    return unblock;
  }

  /**
   * @return the changepin element
   */
  public String getChangepin()
  {
    return changepin;
  }

  /**
   * @return the token element
   */
  public TokenEntity getToken()
  {
    return token;
  }

  /**
   * @return the customerlogo
   */
  public String getCustomerlogo()
  {
    return customerlogo;
  }

  /**
   * @return the customerlogohash
   */
  public String getCustomerlogohash()
  {
    return customerlogohash;
  }

}
