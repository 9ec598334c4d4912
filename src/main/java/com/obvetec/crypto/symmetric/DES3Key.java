/*
 * Wraps Triple DES key material as a JCE SecretKey with algorithm DESede and format RAW. Each
 * constructor first registers the named crypto provider through ProviderHandler and then fills
 * keyBytes from another key, raw bytes, Base64 text, a properties file or a DES3CBC instance. Any
 * constructor failure is rethrown as a plain Exception. The first four constructors widen 16 to 23
 * bytes to 24 with expandKey, and getKey narrows 24 bytes back to 16. toFile stores the toString
 * Base64 text under KEY_NAME, which the properties-file constructor reads back.
 */
package com.obvetec.crypto.symmetric;

import com.obvetec.util.Base64;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.crypto.SecretKey;

public class DES3Key implements SecretKey
{
	/**
	 * getEncoded returns this same array, not a copy, so a caller that changes it changes the key.
	 */
	private byte[] keyBytes;
	
	public static final long serialVersionUID = 47029005l;

	/**
	 * toFile writes this property and the properties-file constructor reads it, so both use the
	 * same name.
	 */
	public static final String KEY_NAME = "key";
	
	/**
	 * The algorithm and format checks ignore case; the exceptions they throw are caught below and
	 * their messages are appended to the wrapping exception.
	 */
	public DES3Key(SecretKey k,String cryptoProvider) throws Exception
	{
		try
		{
			ProviderHandler.addJCEProvider(cryptoProvider);
			
			// check algorithm.
			String tmp = k.getAlgorithm();
			if(!ALGORITHM.equalsIgnoreCase(tmp))
			{
				throw new Exception("Wrong algorithm. (provided:" + tmp + " required:" + ALGORITHM+ ")");
			}
			
			// check format.
			tmp = k.getFormat();
			if(!FORMAT.equalsIgnoreCase(tmp))
			{
				throw new Exception("Wrong format. (provided: " + tmp + " required:" + FORMAT+ ")");
			}
			
			// keys shorter than 24 bytes are expanded to 24 bytes.
			if(k.getEncoded().length < 24)
			{
				this.keyBytes = DES3Key.expandKey(k.getEncoded());
			}
			else
			{
				this.keyBytes = k.getEncoded();
			}
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to constuct DES3Key. " + t.getMessage());	
		}
	}
	
	/**
	 * An array of 24 or more bytes is kept by reference; fewer than 16 bytes makes expandKey fail,
	 * and the message thrown here omits the cause.
	 */
	public DES3Key(byte keyMaterial[],String cryptoProvider) throws Exception
	{
		try
		{
			ProviderHandler.addJCEProvider(cryptoProvider);
			
			// keys shorter than 24 bytes are expanded to 24 bytes.
			if(keyMaterial.length < 24)
			{
				this.keyBytes = DES3Key.expandKey(keyMaterial);
			}
			else
			{
				this.keyBytes = keyMaterial;
			}
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to constuct DES3Key.");
		}
	}

	public DES3Key(String keyMaterialB64,String cryptoProvider) throws Exception
	{
		try
		{
			ProviderHandler.addJCEProvider(cryptoProvider);
			
			this.keyBytes = Base64.decoder(keyMaterialB64.toCharArray());
			
			// keys shorter than 24 bytes are expanded to 24 bytes.
			if(this.keyBytes.length < 24)
			{
				this.keyBytes = DES3Key.expandKey(this.keyBytes);
			}
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to constuct DES3Key. " + t.getMessage());
		}
	}
	
	/**
	 * A missing KEY_NAME property gives a NullPointerException, which is wrapped like any other
	 * failure.
	 */
	public DES3Key(String propFile, int blockedFlag, String cryptoProvider) throws Exception
	{
		try
		{
			ProviderHandler.addJCEProvider(cryptoProvider);
			
			// Load the key.
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(propFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			p.load(bis);
			bis.close();
			fis.close();

			this.keyBytes = Base64.decoder(p.getProperty(KEY_NAME).toCharArray());
			
			// keys shorter than 24 bytes are expanded to 24 bytes.
			if(this.keyBytes.length < 24)
			{
				this.keyBytes = DES3Key.expandKey(this.keyBytes);
			}
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to constuct DES3Key. " + t.getMessage());
		}
	}

	public DES3Key(String cryptoProvider) throws Exception
	{
		try
		{
			ProviderHandler.addJCEProvider(cryptoProvider);

			DES3CBC des3cbc = new DES3CBC(null, cryptoProvider);
			
			SecretKey k = des3cbc.getKey();
			
			// check algorithm.
			String tmp = k.getAlgorithm();
			if(!ALGORITHM.equalsIgnoreCase(tmp))
			{
				throw new Exception("Wrong algorithm. (provided:" + tmp + " required:" + ALGORITHM+ ")");
			}
			
            // check format
			tmp = k.getFormat();
			if(!FORMAT.equalsIgnoreCase(tmp)) {
				throw new Exception("Wrong format. (provided: " + tmp + " required:" + FORMAT+ ")");
			}

			// Unlike the other constructors, this one does no expansion, so the stored length is
			// whatever the DES3CBC key encodes.
			this.keyBytes = k.getEncoded();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to constuct DES3Key. " + t.getMessage());	
		}
	}
	
	public static byte[] fixParity(byte[] b) throws Exception { return fixParity(b,true); }
	
	public String getAlgorithm()
	{
		return ALGORITHM;
	}

	public byte[] getEncoded()
	{
		return this.keyBytes;
	}

	public String getFormat()
	{
		return FORMAT;
	}

	// returns the 16 byte form of the key.
	public byte[] getKey() throws Exception
	{
		// Throws unless keyBytes is exactly 24 bytes, so a key built from more than 24 bytes
		// cannot be narrowed.
		return DES3Key.shrinkKey(keyBytes);
	}
	
	public void toFile(String propFile) throws Exception
	{
		try
		{
			Properties p = new Properties();
			p.setProperty(KEY_NAME,this.toString());
			
			FileOutputStream fos = new FileOutputStream(propFile);
			p.store(fos,"3DES-CBC KEY");
			fos.close();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to save DES3Key to file.");
		}
	}
	
	public String toString()
	{
		try
		{
			return Base64.encode(this.keyBytes);
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
	// the byte array k must be at least 16 bytes.
	private static byte[] expandKey(byte k[]) throws Exception
	{
		try
		{
			// Both a null array and fewer than 16 bytes end in the generic exception from the
			// catch below.
			if(16 > k.length)
			{
				throw new Exception("Byte array k not currect length.");
			}
			byte b[] = new byte[24];
			
			for(int i=0;i<b.length;i++)
			{
				// Index i takes byte i % 16, so a 16-byte K1||K2 becomes K1||K2||K1; input bytes
				// from index 16 on are ignored.
				b[i] = k[i % 16];
			}
			return b;
		}
		catch (Throwable t)
		{
			throw new Exception("Failed to transform byte array.");
		}
	}
	
	// the byte array k must be 24 bytes.
	private static byte[] shrinkKey(byte k[]) throws Exception
	{
		try
		{
			if(24 == k.length)
			{
				byte b[] = new byte[16];
				
				for(int i=0;i<b.length;i++)
				{
					b[i] = k[i];
				}
				return b;
			}
			else
			{
				throw new Exception("Byte array k not currect length.");
			}
		}
		catch (Throwable t)
		{
			throw new Exception("Failed to transform byte array.");
		}
	}
	
	public static byte[] fixParity(byte[] b,boolean evenParity) throws Exception
	{
		try
		{
			int flag = (evenParity) ? 1 : 0;
			
			for(int i=0;i<b.length;i++)
			{
				int j = b[i];
				// Each j>>n, for n from 1 to 7, has bit n of the byte in its lowest position, so
				// the XOR leaves the parity of bits 1-7 there; inverting it and masking with flag
				// 1 gives each byte an odd count of ones (0x00 becomes 0x01, 0x02 stays 0x02),
				// while flag 0 clears bit 0. The array is changed in place.
				b[i] = (byte) ((byte)(j & 0xFE) | (byte)(~((j>>1 ^ j>>2 ^ j>>3 ^ j>>4 ^ j>>5 ^ j>>6 ^ j>>7)) & (byte)flag));
			}
			return b;
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to fix " + ((evenParity) ? "EVEN" : "ODD") + " parity on array. " + t.getMessage());
		}
	}

	public final static String FORMAT = "RAW";
	public final static String ALGORITHM = "DESede";
}
