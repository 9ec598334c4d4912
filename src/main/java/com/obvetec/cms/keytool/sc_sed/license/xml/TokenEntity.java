/*
 * Simple XML mapping that keeps the text of a required id child element.
 */
package com.obvetec.cms.keytool.sc_sed.license.xml;

import org.simpleframework.xml.Element;

public class TokenEntity
{
  @Element(name = "id")
  private String id;

  /**
   * @return the id
   */
  public String getId()
  {
    return id;
  }
}
