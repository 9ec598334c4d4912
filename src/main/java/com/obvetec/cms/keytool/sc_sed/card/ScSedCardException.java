/*
 * Checked exception for sc_sed card operations that carries the failing card, given at
 * construction and returned by getFailedCard, along with either a message or a cause.
 */
package com.obvetec.cms.keytool.sc_sed.card;

public class ScSedCardException extends Exception
{
    private ScSedCompatCard failedCard;
    
    public ScSedCardException(ScSedCompatCard card, String msg)
    {
        super(msg);
        failedCard = card;
    }

    public ScSedCardException(ScSedCompatCard card, Throwable cause)
    {
        super(cause);
        failedCard = card;
    }
    
    public ScSedCompatCard getFailedCard()
    {
        return failedCard;
    }
}
