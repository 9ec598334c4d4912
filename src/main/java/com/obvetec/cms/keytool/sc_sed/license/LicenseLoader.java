/*
 * Loads the license file named by LicenseParams and checks its RSA signature before any value is
 * used. loadVerifiedEntity reads the file twice. The first read maps it into a LicenseEntity for
 * its fields and stored signature. The second parses it as a DOM, removes the signature attribute
 * from the root and serializes the root without line breaks, which gives the text that was signed.
 * Every getter repeats this full load and verification, so each call rereads the file and can
 * throw LicenseSignatureVerificationException.
 */
package com.obvetec.cms.keytool.sc_sed.license;

import com.obvetec.cms.keytool.sc_sed.license.xml.LicenseEntity;
import com.obvetec.cms.keytool.sc_sed.util.Base64Worker;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LicenseLoader {

	private LicenseParams params;

	public LicenseLoader(LicenseParams params) {
		this.params = params;
	}

	public License loadLicense() throws LicenseSignatureVerificationException, Exception{
		return new License(loadVerifiedEntity());
	}

	/**
	 * Throws LicenseSignatureVerificationException when the signature does not match; file, XML
	 * and crypto errors pass up as other exceptions.
	 */
	private LicenseEntity loadVerifiedEntity() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = null;
		// load an entity from xml
		
		Persister serializer = new Persister();
		// Gives the setting values and the stored signature; the file is opened again below for
		// the DOM parse.
		licenseEntity = serializer.read(LicenseEntity.class, new FileInputStream(this.params.getLicenseFile()));
		
		DocumentBuilderFactory licenseDocFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the license file
		licenseDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		licenseDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		licenseDocFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = licenseDocFactory.newDocumentBuilder();
		Document document = docBuilder.parse(new FileInputStream(this.params.getLicenseFile()));
	    
		Element licenseRoot = document.getDocumentElement();
		// The signature cannot cover itself, so it is removed before the signed text is rebuilt.
		licenseRoot.getAttributes().removeNamedItem("signature");
		
		// The transformer indents its output, so carriage returns and newlines are stripped. The
		// bytes hashed must match this exact form, or verification fails.
		String inputDoc = toXmlString(licenseRoot).replaceAll("\r", "").replace("\n", "");
		
		// verify signature
		String signature = licenseEntity.getSignature();

		// Registers the BouncyCastle provider so that the "BC" lookup on the next line can find
		// it; adding it again on later calls leaves the installed provider in place.
		Security.addProvider(new BouncyCastleProvider());
		Signature sig = Signature.getInstance("SHA1withRSA", "BC");
		// Built from the modulus and exponent that LicenseParams parsed once, when the class
		// loaded.
		RSAPublicKeySpec keySpec = this.params.getPublicKeySpec();
		
		KeyFactory fact = KeyFactory.getInstance("RSA");
		sig.initVerify(fact.generatePublic(keySpec));
		// The text is turned into bytes with the platform default charset.
		sig.update(inputDoc.getBytes());
		// The stored signature is Base64 text, decoded to raw bytes before the check.
		if (!sig.verify(Base64Worker.decode(signature.toCharArray()))) {
			throw new LicenseSignatureVerificationException();
		} else {
			return licenseEntity;
		}
	}
	
	/**
	 * Like the getters below, this reloads and re-verifies the file on every call instead of
	 * reusing an entity.
	 */
	public String getChangePinSetting() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getChangepin();
	}
	
	public String getCertSetting() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getCertificate();
	}
	
	public String getCardSetting() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getCardsettings();
	}
	
	public String getCardInformation() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getCardinformation();
	}
	
	public String getInformation() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getInformation();
	}
	
	public String getReset() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getReset();
	}
	
	public String getUnblock() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getUnblock();
	}
	
	public String getCustomerLogo() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getCustomerlogo();
	}
	
	public String getCustomerLogoHash() throws LicenseSignatureVerificationException, Exception {
		LicenseEntity licenseEntity = loadVerifiedEntity();
		return licenseEntity.getCustomerlogohash();
	}
	
	/**
	 * Serializes a node with indentation and no XML declaration; returns null if the transform
	 * fails.
	 */
	private static String toXmlString(Node node) { 
	    StringWriter writer = new StringWriter();
	    try{

	        TransformerFactory tf = TransformerFactory.newInstance();
	        Transformer transformer = tf.newTransformer();
	        transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.transform(new DOMSource(node), new StreamResult(writer));

	    }catch(TransformerException e){
	        return null;
	    }

	    return writer.toString();
	}
}
