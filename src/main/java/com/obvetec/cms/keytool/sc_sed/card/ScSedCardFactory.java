/*
 * Lazily created singleton that wraps a minidriver card in its sc_sed adapter: a NetCard becomes a
 * ScSedNetCard, and any other card, including null, yields null, so callers must check the result.
 */
package com.obvetec.cms.keytool.sc_sed.card;

import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.NetCard;

public class ScSedCardFactory
{
    private static ScSedCardFactory instance;
    
    public static ScSedCardFactory getInstance()
    {
        if (instance == null)
        {
            instance = new ScSedCardFactory();
        }
        return instance;
    }
    
    private ScSedCardFactory()
    {
        
    }
    
    public ScSedCompatCard createCard(IMinidriverCard card)
    {
        if (card instanceof NetCard)
        {
            return new ScSedNetCard((NetCard)card);
        }
        return null;
    }
}
