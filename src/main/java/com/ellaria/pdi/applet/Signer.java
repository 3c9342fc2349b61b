package com.ellaria.pdi.applet;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Logger;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Signer.java
 * 
 * This class consists primarily of the PKCS#7 signing implementation.
 * It is not specific to Javascript or the applet infrastructure, and could be used separately.
 */
public final class Signer {
  /**
   * Encapsulates and certificate list and signature. Data obtained from signing a message.
   *  signature - Signs the message contained in sign() or signDetachSignature().
   *  certs - List of certificates obtained from the keystore for the alias used for the sign operation.
   *  	    first certificate in the list is the one with the private key. The rest are certificates part of 
   *        the chain.
   *  - getIssuer: the issuer (a.k.a O) from the first certificate.
   *  - getSubject: the subject (a.k.a CN) from the first certificate.
   */
  public static final class Pkcs7 {
    private final String signature;
    private final X509Certificate[] certificates;
    public Pkcs7(String pSignature, X509Certificate[] pCertificates) {
      signature = pSignature;
      certificates = pCertificates;
    }
    public X509Certificate[] getCertificate() {
      return certificates;
    }
    public String getSignature() {
      return signature;
    }
    public String getIssuer() throws IOException {
      X500Name name = (X500Name) certificates[0].getIssuerDN();
      return name.getOrganization();
    }
    public String getSubject() throws IOException {
      X500Name name = (X500Name) certificates[0].getSubjectDN();
      return name.getCommonName().toUpperCase();
    }
  }
  
  /* Fields */
  private static Logger logger = Logger.global;
  
  /** -------------------------------------------------------------- */
  /**                       Constants                               */
  /** -------------------------------------------------------------- */
  private static final String signingAlgorithm = "SHA256withRSA";
  private static final String digestAlgorithm = "SHA-256";

  public Signer() {
  }

  /**
   * Sign message from the stream in attached or detached way with the appropriated certificate.
   *
   * @param pKeyStore : source certificate and private key		 
   * @param pAlias, pPassword : key name and password within keystore
   * @param arrayToSign : data to sign
   * @param attached: when true we have a CMS message else a CMS signature
   */
  public Pkcs7 sign(KeyStore pKeyStore, String pAlias, char[] pPassword, byte[] arrayToSign, boolean attached) throws Exception {
    return signCommon(pKeyStore, pAlias, pPassword, arrayToSign, attached, false);
  }
  
  /**
   * Detach Sign a message which already encoded with digestAlgorithm
   *
   * @param pKeyStore : source certificate and private key
   * @param pAlias, pPassword : key name and password within keystore
   * @param arrayToSign : data to sign
   * @param attached: ignored, the result is always a CMS signature
   */
  public Pkcs7 signDetachSignature(KeyStore pKeyStore, String pAlias, char[] pPassword, byte[] arrayToSign, boolean attached) throws Exception {
    return signCommon(pKeyStore, pAlias, pPassword, arrayToSign, attached, true);
  }

  /**
   * Common implementation for signing CMS message or Signature
   * 
   * @param pKeyStore : source certificate and private key
   * @param pAlias, pPassword : key name and password within keystore
   * @param arrayToSign : data to sign (message or digest)
   * @param attached: when true we have a CMS message else a CMS signature
   * @param digest: when true arrayToSign is already a digest, otherwise it is digested here
   */ 
  protected Pkcs7 signCommon(KeyStore pKeyStore, String pAlias, char[] pPassword, byte[] arrayToSign, boolean attached, boolean digest) throws Exception {
    /* Compute digest for the whole content */
    byte[] digestedContent = null;
    if(digest) {
      // Use Array to sign is digest
      digestedContent = arrayToSign;
      attached = false;  // detached CMS signature is mandatory
    } else {
      digestedContent = getDigest(digestAlgorithm, arrayToSign);
    }

    /* retrieve certificateChain and private key */
    Certificate[] genericGertificates = pKeyStore.getCertificateChain(pAlias);
    if (genericGertificates == null) {
      throw new Exception("No certificate found for issuer ");
    }

    X509Certificate certificates[] = Arrays.copyOf(genericGertificates, genericGertificates.length, X509Certificate[].class);
    X509Certificate firstCertificate = certificates[0];

    BigInteger serial = firstCertificate.getSerialNumber();
    logger.fine(" -------- >>> Signer::sign -- Sign with " + firstCertificate.getSubjectDN() + " " +
                        serial.toString(16).toUpperCase());
    logger.finest( " -------- >>> Signer::sign -- Chain = " + certificates.length);

    // retrieve private key from KeyStore
    PrivateKey privateKey = (PrivateKey) pKeyStore.getKey(pAlias, pPassword);
    Date today = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();

    AlgorithmId[] digestAlgorithmIds = {AlgorithmId.get(digestAlgorithm)};

    /* Prepare signed attributes */
    PKCS9Attribute[] authenticatedAttributeList = new PKCS9Attribute[3];
    authenticatedAttributeList[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
    authenticatedAttributeList[1] = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, today);
    authenticatedAttributeList[2] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestedContent);	

    PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(authenticatedAttributeList);

    /* Sign, only signed attributes */
    Signature signer = Signature.getInstance(signingAlgorithm);
    signer.initSign(privateKey); 
    signer.update(authenticatedAttributes.getDerEncoding());

    byte[] signedAttributes = signer.sign(); 

    ContentInfo contentInfo = null;
    if (attached) {
      DerValue signedContent = new DerValue(DerValue.tag_OctetString, arrayToSign);
      // to create a PKCS7 document, we have to include content as well
      contentInfo = new ContentInfo(ContentInfo.DATA_OID, signedContent);
    } else {
      // detached Signature so no content
      contentInfo = new ContentInfo(ContentInfo.DATA_OID,null);
    }

    // rsaEncryption is used as the signature algorithm identifier
    SignerInfo si = new SignerInfo(
        new X500Name(firstCertificate.getIssuerDN().getName()),
        serial,
        AlgorithmId.get(digestAlgorithm),
        authenticatedAttributes,
        new AlgorithmId(AlgorithmId.RSAEncryption_oid),
        signedAttributes,
        null);
    
    SignerInfo[] signerInfos = new SignerInfo[1];
    signerInfos[0] = si;

    PKCS7 p7 = new PKCS7 (digestAlgorithmIds, contentInfo, certificates, signerInfos);

    // returns byte array of signature in DER form
    DerOutputStream derOutputStream = new DerOutputStream();
    p7.encodeSignedData(derOutputStream);
    byte[] byteArray = derOutputStream.toByteArray();
    
    String b64 = Base64.getMimeEncoder().encodeToString(byteArray);

    return new Pkcs7(b64, certificates);
  }

  /**
   * Returns the digested of a given text with an argument for the kind of algorithm (e.g. SHA-256)
   *
   * @param digestAlgorithm : Algorithm used for digest
   * @param dataIN : Data to digest
   * @return Digested data as byte[]
   */ 
  byte[] getDigest(String digestAlgorithm, byte[] dataIN) throws Exception {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(digestAlgorithm);

      md.update(dataIN);

      return md.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new Exception("Digest failure", e);
    }
  }

  /**
   * Sign a string message (in CMS).
   *
   * @param pKeyStore : source certificate and private key		 
   * @param alias : cert name and alias within keystore
   * @param pData : the data to be signed
   */
  public Pkcs7 sign(KeyStore pKeyStore, String alias, String pData, boolean attached) throws Exception {
    logger.finest( "Signing:" + pData);

    byte[] arrayToSign = pData.getBytes();

    return sign(pKeyStore, alias, null, arrayToSign, attached);
  }

  /**
   * Sign pre-digested raw data.
   *
   * @param pKeyStore : source certificate and private key
   * @param alias: cert name and alias within keystore
   *
   * @return Signer.Pkcs7 of detach signed raw data (b64 encoded).
   */
  public Pkcs7 signDetachSignature(KeyStore pKeyStore, String alias, byte[] pDataToSign, boolean attached) throws Exception {
    logger.finest("Signing detached:" + pDataToSign);

    return signDetachSignature(pKeyStore, alias, null, pDataToSign, attached);
  }
}
