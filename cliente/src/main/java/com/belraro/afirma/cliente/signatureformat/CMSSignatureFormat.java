package com.belraro.afirma.cliente.signatureformat;

import com.belraro.afirma.cliente.certmanager.CertManagerException;
import com.belraro.afirma.cliente.exceptions.ClienteFirmaException;
import com.belraro.afirma.cliente.signatureformat.signaturemanager.AlgoritmoDeFirmaNoSoportado;
import com.belraro.afirma.cliente.signatureformat.signaturemanager.SignManagerException;
import com.belraro.afirma.cliente.utilidades.AlgorithmHelper;
import com.belraro.afirma.cliente.utilidades.Base64Helper;
import com.belraro.afirma.cliente.utilidades.HexHelper;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.Content;
import iaik.cms.ContentInfo;
import iaik.cms.IaikProvider;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.java.security.MessageDigest;
import iaik.java.security.NoSuchAlgorithmException;
import iaik.java.security.SignatureException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Clase que permite firmar digitalmente documentos en formato CMS.
 */
public class CMSSignatureFormat
extends AESignatureFormat implements ESignatureFormat
{
	private static final CMSSignatureFormat INSTANCE;

    static {
		// The IAIK provider is installed before the singleton is built, so every CMS operation of
		// this class runs with it.
		SecurityProvider.setSecurityProvider(new IaikProvider());
		INSTANCE = new CMSSignatureFormat();
    }

    protected CMSSignatureFormat()
    {
    }
	
	/**
	 * Singleton access. The constructor is protected, so subclasses can still be created.
	 */
	public static CMSSignatureFormat getInstance() {
		return INSTANCE;
	}

    /**
	 * Genera una firma implicita utilizando el hash recibido como parametro y el mensaje que se pretende firmar.
     * 
     * @param documentHash
     * @param bytesParaFirmar - datos que se desean firmar.
     * @param certificado - certificado que se debe utilizar para la firma
     * @param signAlgorithm
     * @return
     * @throws SignManagerException
     * @throws CertManagerException 
     */
    public byte[] signImplicitHash(byte[] documentHash, byte[] bytesParaFirmar, X509Certificate certificado, 
    							   AlgorithmID signAlgorithm) 
	throws SignManagerException, CertManagerException
	{
		ContentInfo signature = null;
		byte[] resultadoFirma = null;
		try
		{       // cleartext signed data		
			// IMPLICIT mode carries bytesParaFirmar inside the package as id-data content.
			// documentHash goes into the signed messageDigest attribute without being checked
			// against those bytes here.
			SignedData data  = new SignedData(bytesParaFirmar, ObjectID.cms_data, SignedData.IMPLICIT);
			data.setCertificates(new X509Certificate[] { certificado });
			data.addSignerInfo(createSignerInfo(certificado, signAlgorithm, documentHash));
			Content content = ContentInfo.create(ObjectID.cms_signedData, data
					.toASN1Object());
			signature = new ContentInfo(content);
			resultadoFirma = signature.getEncoded();
    	} catch (NoSuchAlgorithmException e) {
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", e);
		} catch (CodingException e) {
			throw new ESignatureFormatException("Error firmando en modo Implicit: "+e.getMessage(), e);
		} catch (CMSException e) {
			throw new ESignatureFormatException("Error firmando en modo Implicit: "+e.getMessage(), e);
		}
		return resultadoFirma;
	}

	/**
	 * Firmado implícito donde el InputStream contiene los datos. Firma digitalmente el documento incluyendo los datos que contiene.
	 * El documento resultante contendra también unos atributos incluidos como signed attributes junto con el digest de los datos originales.
	 * 
	 * @param is
	 * @param dataSize
	 * @param certificado
	 * @param signAlgorithm
	 * @return
	 * @throws SignManagerException
	 * @throws CertManagerException 
	 */
	public byte[] signImplicitData(InputStream is, int dataSize, X509Certificate certificado, AlgorithmID signAlgorithm)
	throws SignManagerException, CertManagerException {
		// The hash algorithm always comes from the signature algorithm name, so the digest and the
		// signature use matching algorithms.
		String hashAlgorithm = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] bytesParaFirmar = new byte[dataSize];
		try {
			is.readNBytes(bytesParaFirmar,0,dataSize);
		} catch (IOException e) {
			throw new SignManagerException("Error al leer el archivo de origen.", e);
		}
		byte[] documentHash = hashHelper.calculateHash(bytesParaFirmar, hashAlgorithm);
		return signImplicitHash(documentHash, bytesParaFirmar, certificado, signAlgorithm);
	}
	
    /**
     * Similar al anterior metodo, pero ahora los datos se reciben en un array de bytes. El digest se calcula internamente, por lo que no es necesario suministrarlo. 
     * 
     * @param documentoFirmar
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException
     * @throws CertManagerException 
     */
    public byte[] signImplicitData(byte[] documentoFirmar, X509Certificate certificado, AlgorithmID signAlgorithm)
    throws SignManagerException, CertManagerException {
		String hashAlgorithm = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] documentHash = hashHelper.calculateHash(documentoFirmar, hashAlgorithm);
		return signImplicitHash(documentHash, documentoFirmar, certificado, signAlgorithm);
	}
    
    public byte[] coSignImplicitHash(byte[] documentoOriginal, byte[] documentHash, byte[] datos, X509Certificate certificado, AlgorithmID signAlgorithm)
	throws SignManagerException {
		SignedData signedData;
		byte[] resultadoCoFirma = null;
		try {
			signedData = (SignedData) getESignature(documentoOriginal);
			// A package with no signers is not extended; a new implicit signature is built
			// instead.
			if (signedData.getSignerInfos() == null || signedData.getSignerInfos().length == 0) {
				resultadoCoFirma = signImplicitHash(documentHash, datos, certificado, signAlgorithm);
			} else {			
				AlgorithmID hashAlgId = algHelper.getAlgorithmID(hashHelper.getHashAlgorithm(signAlgorithm.getName()),false);
				// Before a signer is added, the supplied hash must match the package. In explicit
				// mode, the stored digest must equal both the hash of datos and documentHash. In
				// implicit mode, documentHash must equal the first signer's digest.
				if (signedData.getMode() == SignedData.EXPLICIT){
					byte[] digest = signedData.getMessageDigest(hashAlgId);
					byte[] dataDigest = hashHelper.calculateHash(datos, hashHelper.getHashAlgorithm(signAlgorithm.getName()));
					if (!Arrays.equals(digest, dataDigest) || !Arrays.equals(digest, documentHash)){
						throw new SignManagerException("Los datos especificados no se corresponden a los contenidos en el mensaje.");
					}
				} else {
					SignerInfo[] si = signedData.getSignerInfos();
					// Only the first signer is compared. Its digest agrees only if it was made
					// with the hash algorithm derived from signAlgorithm.
					if (!Arrays.equals(si[0].getDigest(), documentHash))
						throw new SignManagerException("Hash no corresponde al contenido del mensaje.");
				}
				signedData.addCertificates(new X509Certificate[] { certificado });
				signedData.addSignerInfo(createSignerInfo(certificado, signAlgorithm, documentHash));
				// The supplied hash is also registered as the package's message digest for this
				// hash algorithm.
				signedData.setMessageDigest(hashAlgId, documentHash);
				// Genera los bytes finales del paquete firmado
				resultadoCoFirma = getESignature(signedData);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", e);
		} catch (CodingException e) {
			throw new ESignatureFormatException("Error CodingException en coSign: "+e.getMessage(), e);
		} catch (CMSException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		} catch (ClienteFirmaException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		} catch (IOException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		}
		return resultadoCoFirma;
	}
	
    /**
     * Cofirmado implícito. Calcula el hash de los datos recibidos y añade un nuevo firmante a la firma original.
     * @param esignature - firma original
     * @param dataToSign - bytes originales que se quieren firmar 
     * @param certificado
     * @param signAlgorithm
     * @throws SignManagerException 
     */
	public byte[] coSignImplicitData(byte[] esignature, byte[] dataToSign, X509Certificate certificado, AlgorithmID signAlgorithm) 
	throws SignManagerException {
		String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] dataToSignDigest = hashHelper.calculateHash(dataToSign, hashAlg);
		return coSignImplicitHash(esignature, dataToSignDigest, dataToSign, certificado, signAlgorithm);
	}

	/**
     * Cofirmado implícito. Calcula el hash de los datos recibidos y añade un nuevo firmante a la firma original.
     * El InputStream contendrá los datos originales que se deseen firmar digitalmente.
     * @param esignature - firma original
     * @param dataToSignIS - datos originales que se quieren firmar 
     * @param dataToSignDataSize - tamaño de los datos
     * @param certificado
     * @param signAlgorithm
     * @throws SignManagerException 
     */
	public byte[] coSignImplicitData(byte[] esignature, InputStream dataToSignIS, int dataToSignDataSize, X509Certificate certificado, AlgorithmID signAlgorithm) 
	throws SignManagerException {
		byte[] dataToSign = new byte[dataToSignDataSize];
		try {
			dataToSignIS.readNBytes(dataToSign, 0, dataToSignDataSize);
		} catch (IOException e) {
			throw new SignManagerException("Error al leer el archivo de entrada.", e);
		}
		String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] dataToSignDigest = hashHelper.calculateHash(dataToSign, hashAlg);
		return coSignImplicitHash(esignature, dataToSignDigest, dataToSign, certificado, signAlgorithm);
	}
	
    /**
     * Genera una firma explícita (sin datos) a partir del hash recibido.
     * @param hash
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException
     * @throws CertManagerException 
     */
	public byte[] signExplicitHash(byte[] hash, X509Certificate certificado, AlgorithmID signAlgorithm)
	throws SignManagerException, CertManagerException {
        ContentInfo signature = null;
		byte[] resultadoFirma = null;
		try {
			SignedData data;
			// EXPLICIT mode with empty content: the package carries only the signer info over
			// hash, not the data.
			data = new SignedData(new byte[0], SignedData.EXPLICIT);
			data.setCertificates(new X509Certificate[] { certificado });
			data.addSignerInfo(createSignerInfo(certificado, signAlgorithm, hash));
			Content content = ContentInfo.create(ObjectID.cms_signedData, data
					.toASN1Object());
			signature = new ContentInfo(content);
			resultadoFirma = signature.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", e);
		} catch (CodingException e) {
			throw new ESignatureFormatException("Error firmando en modo EXPLICIT: "+e.getMessage(), e);
		} catch (CMSException e) {
			throw new ESignatureFormatException("Error firmando en modo EXPLICIT: "+e.getMessage(), e);
		}
		return resultadoFirma;
	}

	/**
	 * Firma digitalmente el documento en formato CMS sin datos. Hash explícito.
	 * 
	 * @param is
	 * @param dataSize
	 * @param certificado
	 * @param signAlgorithm
	 * @return
	 * @throws SignManagerException 
	 * @throws CertManagerException 
	 */
    public byte[] signExplicitData(InputStream is, int dataSize, X509Certificate certificado, AlgorithmID signAlgorithm)
    throws SignManagerException, CertManagerException {
		String hashAlgorithm = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] documentHash = hashHelper.calculateHash(is, dataSize, hashAlgorithm);
		logger.debug("Hash calculado del input stream(hex): "+HexHelper.getInstance().toString(documentHash));
		logger.debug("Hash calculado del input stream(b64): "+Base64Helper.getInstance().encodeBytes(documentHash));
		return signExplicitHash(documentHash, certificado, signAlgorithm);
	}

    /**
     * Similar al método anterior, pero utiliza directamente un array de bytes.
     * 
     * @param documentoFirmar
     * @param certificado
     * @param signAlgorithm
     * @return
	 * @throws SignManagerException 
	 * @throws CertManagerException 
     */
    public byte[] signExplicitData(byte[] documentoFirmar, X509Certificate certificado, AlgorithmID signAlgorithm)
    throws SignManagerException, CertManagerException{
		String hashAlgorithm = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] documentHash = hashHelper.calculateHash(documentoFirmar, hashAlgorithm);
		return signExplicitHash(documentHash, certificado, signAlgorithm);
	}
    
    /**
     * Cofirmado explícito. Añade un nuevo firmante a la firma recibida a partir del hash de los datos.
     * Si la firma no tiene firmantes, se genera una nueva firma explícita.
     * @param esignature
     * @param documentHash
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException 
     */
	public byte[] coSignExplicitHash(byte[] esignature, byte[] documentHash,
			X509Certificate certificado, AlgorithmID signAlgorithm)
	throws SignManagerException{
		byte[] resultadoCoFirma = null;
		SignedData signedData;
		try {
			signedData = (SignedData) getESignature(esignature);
			// With no signers, a new explicit signature is produced. Otherwise documentHash is
			// added as given and is not compared against the package.
			if (signedData.getSignerInfos() == null || signedData.getSignerInfos().length == 0) {
				resultadoCoFirma = signExplicitHash(documentHash, certificado, signAlgorithm);
			} else {
				signedData.addCertificates(new X509Certificate[] { certificado });
				signedData.addSignerInfo(createSignerInfo(certificado, signAlgorithm, documentHash));
				// Registers documentHash as the message digest for the hash algorithm derived from
				// signAlgorithm.
				signedData.setMessageDigest(algHelper.getAlgorithmID(hashHelper.getHashAlgorithm(signAlgorithm.getName()),false),documentHash);
				// Genera los bytes finales del paquete firmado
				resultadoCoFirma = getESignature(signedData);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", e);
		} catch (CodingException e) {
			throw new ESignatureFormatException("Error CodingException en coSign: "+e.getMessage(), e);
		} catch (CMSException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		} catch (ClienteFirmaException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		} catch (IOException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		}
		return resultadoCoFirma;
	}

    /**
     * Cofirmado explícito. Calcula el hash del documento original y añade un nuevo firmante a la firma recibida.
     * @param esignature
     * @param documentoOriginal
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException 
     * @throws CertManagerException 
     */
	public byte[] coSignExplicitData(byte[] esignature, byte[] documentoOriginal,
			X509Certificate certificado, AlgorithmID signAlgorithm) 
	throws SignManagerException, CertManagerException {
		String hashAlgorithm = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] documentHash = hashHelper.calculateHash(documentoOriginal, hashAlgorithm);
		return coSignExplicitHash(esignature, documentHash, certificado, signAlgorithm);
	}

	/**
     * Cofirmado explícito. Calcula el hash de los datos originales y añade un nuevo firmante a la firma recibida.
     * En este caso, los datos que se quieren firmar se suministran a través de un InputStream
     * @param esignature
     * @param originalDataIS
     * @param originalDataSize
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException 
     * @throws CertManagerException 
     */
	public byte[] coSignExplicitData(byte[] esignature, InputStream originalDataIS, int originalDataSize,
			X509Certificate certificado, AlgorithmID signAlgorithm) 
	throws SignManagerException, CertManagerException {
		String hashAlgorithm = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		byte[] documentHash = hashHelper.calculateHash(originalDataIS, originalDataSize, hashAlgorithm);
		return coSignExplicitHash(esignature, documentHash, certificado, signAlgorithm);
	}


    /**
     * Genera una contrafirma del documento recibido. En este caso, se repasan todas las firmas recibidas y se
     * comprueba cuales de ellas corresponden a los firmantes indicados para contrafirmarlas.
     * @param esignature
     * @param trustedSigners
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException 
     * @throws CertManagerException 
     */
    public byte[] counterSignSigners(byte[] esignature, X509Certificate[] trustedSigners, 
    		X509Certificate certificado, AlgorithmID signAlgorithm)
    throws SignManagerException, CertManagerException{
		byte[] resultadoFirma = null;
		try {
			SignedData signedData = (SignedData) getESignature(esignature);
	        // Countersigning needs at least one signer. An empty package is an error here, whereas
	        // co-signing starts a new signature instead.
	        if (signedData.getSignerInfos() == null || signedData.getSignerInfos().length == 0)
	    		throw new ESignatureFormatException("No se puede realizar la firma counterSign. La firma recibida no posee ningún firmante");
	
			String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
	        // One MessageDigest instance is reused for every node countersigned in this call.
	        MessageDigest messageDigest = (hashHelper.getHashAlgorithmIdUsed(hashAlg)).getMessageDigestInstance();
	        
	        SignerInfo[] sinfos = signedData.getSignerInfos();
	        					
			// Every top-level signer is walked. Only nodes whose signer identifier matches a
			// certificate in trustedSigners are countersigned.
			for (int i = 0; i < sinfos.length; i++) {
				counterSignSingleSigner(sinfos[i], trustedSigners, certificado, messageDigest, signAlgorithm);
			}
			// Nos aseguramos de que el certificado del firmante queda en el SignedData
			addSignerCertificate(signedData, certificado);
			// Genera los bytes finales del paquete firmado
			resultadoFirma = getESignature(signedData);
			return resultadoFirma;
		} catch (NoSuchAlgorithmException e) {
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", e);
		} catch (SignatureException e) {
			throw new ESignatureFormatException("Error SignatureException en coSign: "+e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new ESignatureFormatException("Error IllegalArgumentException en coSign: "+e.getMessage(), e);
		} catch (CMSException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		} catch (CodingException e) {
			throw new ESignatureFormatException("Error CodingException en coSign: "+e.getMessage(), e);
		} catch (ClienteFirmaException e) {
			throw new ESignatureFormatException("Error CMSException en coSign: "+e.getMessage(), e);
		} catch (IOException e) {
			throw new ESignatureFormatException("Error IOException en coSign: "+e.getMessage(), e);
		}
	}

    /**
     * Contrafirma varios nodos explicitos.
     * 
     * @param esignature
     * @param nodos
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException 
     * @throws CertManagerException 
     */
    public byte[] counterSignNodes(byte[] esignature, Set nodos, X509Certificate certificado, AlgorithmID signAlgorithm) 
    throws SignManagerException, CertManagerException{
		
		byte[] resultadoFirma = null;
		
		try{
			// getMethod only finds public methods and searches the runtime class. So
			// _counterSignNodes, _counterSignTree, _counterSignLeaf and _markNodes must stay
			// public, with exactly one Properties parameter. Renaming any of them makes this
			// lookup fail at run time.
			Method method = 
				this.getClass().getMethod("_counterSignNodes", new Class[]{Properties.class});
			
			Properties properties = new Properties();
			properties.put("eSignature",esignature);
			properties.put("indexesToCounterSign", nodos);
			// nodos is used before any check, so a null set fails here.
			logger.debug("Se desean firmar "+nodos.toString());
			properties.put("signerCertificate", certificado);
			properties.put("signAlgorithm", signAlgorithm);
			SignedData signedData = null;
			try {
				// The marking pass runs first, in preorder, and records the Base64 signature
				// values of the nodes whose traversal index is in nodos. The countersigning pass
				// then matches nodes by signature value, not by index, because every
				// countersignature it adds shifts the numbering of the nodes that follow.
				marcarNodos(esignature, properties);
				// Preorder works in this pass. A new countersignature is visited as a descendant,
				// but the marking pass never collected its signature value, so it is not selected.
				signedData = recorre(esignature, properties, method, this, true);
				addSignerCertificate(signedData, certificado);
				// Genera los bytes finales del paquete firmado
				resultadoFirma = getESignature(signedData);
			} catch (InvocationTargetException e){
				// The reflective call wraps whatever the traversal method throws. The cause is
				// rethrown so the catch clauses below handle it as if it had been thrown directly.
				throw e.getCause();
			}
		} catch(SignManagerException smfe){
			throw smfe;
		} catch(CertManagerException cme){
			throw cme;
		} catch(RuntimeException e){
			// Runtime exceptions pass through unchanged instead of being wrapped.
			throw e;
		} catch(NoSuchAlgorithmException nsae){
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", nsae);
		} catch(Exception e){
			// Checked exceptions not listed above, and any other Throwable, are reported as
			// CertManagerException.
			throw new CertManagerException("Error en coSign: "+e.getMessage(), e);
		} catch (Throwable e){
			throw new CertManagerException("Error en coSign: "+e.getMessage(), e);
		}
		return resultadoFirma;
	}

    /**
     * Genera una contrafirma a todos los nodos del arbol de firma entero.
     * @param esignature
     * @param certificado
     * @param signAlgorithm
     * @return
     * @throws SignManagerException 
     * @throws CertManagerException 
     */
    public byte[] counterSignTree(byte[] esignature, X509Certificate certificado,
    		AlgorithmID signAlgorithm) throws SignManagerException, CertManagerException{
		byte[] resultadoFirma = null;		
		try{
			Method method = 
				this.getClass().getMethod("_counterSignTree", new Class[]{Properties.class});
			
			Properties properties = new Properties();
			properties.put("eSignature",esignature);
			properties.put("signerCertificate", certificado);
			properties.put("signAlgorithm", signAlgorithm);
			SignedData signedData = null;
			try {
				// Postorder is required here too. Each node's existing countersignatures are
				// visited before the node gets its new one, so the countersignature just added is
				// never visited and countersigned again.
				signedData = recorre(esignature, properties, method, this, false);
				addSignerCertificate(signedData, certificado);
				// Genera los bytes finales del paquete firmado
				resultadoFirma = getESignature(signedData);
			} catch (InvocationTargetException e){
				throw e.getCause();
			}
		} catch(SignManagerException smfe){
			throw smfe;
		} catch(CertManagerException cme){
			throw cme;
		} catch(RuntimeException e){
			throw e;
		} catch(NoSuchAlgorithmException nsae){
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", nsae);
		} catch(Exception e){
			throw new CertManagerException("Error en coSign: "+e.getMessage(), e);
		} catch (Throwable e){
			throw new CertManagerException("Error en coSign: "+e.getMessage(), e);
		}
		return resultadoFirma;
	}

	public byte[] counterSignLeafs(byte[] esignature, X509Certificate certificado, AlgorithmID signAlgorithm) 
	throws SignManagerException, CertManagerException{
		byte[] resultadoFirma = null;		
		try{
			Method method = 
				this.getClass().getMethod("_counterSignLeaf", new Class[]{Properties.class});
			
			Properties properties = new Properties();
			properties.put("eSignature",esignature);
			properties.put("signerCertificate", certificado);
			properties.put("signAlgorithm", signAlgorithm);
			SignedData signedData = null;
			try {
				// Postorder is required here. A leaf is countersigned only after its own subtree
				// has been walked, so the new countersignature it receives is not visited. In
				// preorder, each new countersignature would be a fresh leaf below the current node
				// and would be countersigned in turn, with no end.
				signedData = recorre(esignature, properties, method, this, false);
				addSignerCertificate(signedData, certificado);
				// Genera los bytes finales del paquete firmado
				resultadoFirma = getESignature(signedData);
			} catch (InvocationTargetException e){
				throw e.getCause();
			}
		} catch(SignManagerException smfe){
			throw smfe;
		} catch(CertManagerException cme){
			throw cme;
		} catch(RuntimeException e){
			throw e;
		} catch(NoSuchAlgorithmException nsae){
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo de firma "+signAlgorithm.getName()+" no está soportado.", nsae);
		} catch(Exception e){
			throw new CertManagerException("Error en coSign: "+e.getMessage(), e);
		} catch (Throwable e){
			throw new CertManagerException("Error en coSign: "+e.getMessage(), e);
		}
		return resultadoFirma;
	}
	
	/**
	 * Genera una contrafirma a todos los nodos que son hojas del esquema de contrafirmas del objeto.
	 * 
	 * @param properties - <li>eSignature (byte[]): contiene el objeto firma</li>
	 * 					   <li>signerCertificate (X509Certificate): certificado con el que se desea firmar</li>
	 * 					   <li>signAlgorithm (AlgorithmID): algoritmo con el que se desea generar la firma.</li>
	 * @throws NoSuchAlgorithmException
	 * @throws SignManagerException 
	 * @throws CertManagerException 
	 * @throws CodingException 
	 * @throws SignatureException 
	 */
	public void _counterSignLeaf(Properties properties) throws NoSuchAlgorithmException, SignManagerException, CertManagerException, CodingException, SignatureException{
		// Only leaves are countersigned. The MessageDigest is created for each node that
		// qualifies.
		Integer index = (Integer)properties.get("index");
		logger.debug("Invocado _counterSignTree sobre indice "+index);
		Object nodo = properties.get("nodo");
		if (isLeaf(nodo)) {
			X509Certificate certificado = (X509Certificate) properties.get("signerCertificate");
			AlgorithmID signAlgorithm = (AlgorithmID)properties.get("signAlgorithm");
			String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
	        MessageDigest messageDigest = (hashHelper.getHashAlgorithmIdUsed(hashAlg)).getMessageDigestInstance();
			if (nodo instanceof SignerInfo)
				counterSignLeaf((SignerInfo)nodo, certificado, messageDigest, signAlgorithm);
			else
				counterSignLeaf((CounterSignature)nodo, certificado, messageDigest, signAlgorithm);
		}
	}
	
	/**
	 * Genera una contrafirma sobre el nodo recibido; se invoca para todos los nodos del arbol de firma.
	 * 
	 * @param properties - <li>eSignature (byte[]): contiene el objeto firma</li>
	 * 					   <li>signerCertificate (X509Certificate): certificado con el que se desea firmar</li>
	 * 					   <li>signAlgorithm (AlgorithmID): algoritmo con el que se desea generar la firma.</li>
	 * @throws NoSuchAlgorithmException
	 * @throws SignManagerException 
	 * @throws CertManagerException 
	 * @throws CodingException 
	 * @throws SignatureException 
	 */
	public void _counterSignTree(Properties properties) throws NoSuchAlgorithmException, SignManagerException, CertManagerException, CodingException, SignatureException{
		Integer index = (Integer)properties.get("index");
		logger.debug("Invocado _counterSignTree sobre indice "+index);
		X509Certificate certificado = (X509Certificate) properties.get("signerCertificate");
		AlgorithmID signAlgorithm = (AlgorithmID)properties.get("signAlgorithm");
		// Every visited node is countersigned, with a MessageDigest created per node.
		Object nodo = properties.get("nodo");
		String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
        MessageDigest messageDigest = (hashHelper.getHashAlgorithmIdUsed(hashAlg))
        		.getMessageDigestInstance();
		if (nodo instanceof SignerInfo)
			counterSignLeaf((SignerInfo)nodo, certificado, messageDigest, signAlgorithm);
		else
			counterSignLeaf((CounterSignature)nodo, certificado, messageDigest, signAlgorithm);
	}
	
	/**
	 * A node is a leaf when it carries no countersignature unsigned attribute.
	 */
	private boolean isLeaf(Object nodo){
		Attribute[] uatts = null;
		if (nodo instanceof SignerInfo){
			uatts = ((SignerInfo)nodo).getUnsignedAttributes();
		} else {
			uatts = ((CounterSignature)nodo).getUnsignedAttributes();
		}
		Attribute[] contras = getConcreteAttributes(uatts, ObjectID.countersignature, true);
		return (contras == null || contras.length == 0);
	}
	
	/**
	 * Genera una contrafirma a los nodos que han sido marcados en la propiedad "indices" del properties.
	 * 
	 * @param properties - <li>eSignature (byte[]): contiene el objeto firma</li>
	 * 					   <li>signerCertificate (X509Certificate): certificado con el que se desea firmar</li>
	 * 					   <li>signAlgorithm (AlgorithmID): algoritmo con el que se desea generar la firma.</li>
	 * @throws NoSuchAlgorithmException
	 * @throws SignManagerException 
	 * @throws CertManagerException 
	 * @throws CodingException 
	 * @throws SignatureException 
	 */
	public void _counterSignNodes(Properties properties) throws NoSuchAlgorithmException, SignManagerException, CertManagerException, CodingException, SignatureException{
		Integer index = (Integer)properties.get("index");
		Object nodo = properties.get("nodo");
		TreeSet indices = (TreeSet) properties.get("indices");
		
		byte[] signatureValue = null;
		if (nodo instanceof SignerInfo) {
			signatureValue = ((SignerInfo)nodo).getSignatureValue();
		} else if (nodo instanceof CounterSignature) {
			signatureValue = ((CounterSignature)nodo).getSignatureValue();
		}
		
		// Selection is by signature value. Any node whose signature value equals a marked one is
		// countersigned, wherever it now sits in the tree.
		if(indices.contains(Base64Helper.getInstance().encodeBytes(signatureValue))){
			Integer level = (Integer)properties.get("level");
			logger.debug("Indice "+index+", nivel "+level+" seleccionado para contrafirmar.");
			X509Certificate certificado = (X509Certificate) properties.get("signerCertificate");
			AlgorithmID signAlgorithm = (AlgorithmID)properties.get("signAlgorithm");
			String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
	        MessageDigest messageDigest = (hashHelper.getHashAlgorithmIdUsed(hashAlg)).getMessageDigestInstance();
			if (nodo instanceof SignerInfo)
				counterSignLeaf((SignerInfo)nodo, certificado, messageDigest, signAlgorithm);
			else
				counterSignLeaf((CounterSignature)nodo, certificado, messageDigest, signAlgorithm);
		}
	}
	
	/**
	 * Recorre todos los firmantes de la firma recibida, invocando el método indicado sobre cada nodo
	 * del árbol de firmas y contrafirmas.
	 * @param esignature
	 * @param properties
	 * @param method
	 * @param target
	 * @param preorder
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CodingException
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws ClienteFirmaException
	 * @throws IOException
	 */
	private SignedData recorre(byte[] esignature, Properties properties, Method method, Object target, boolean preorder) 
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, 
	CodingException, CMSException, NoSuchAlgorithmException, ClienteFirmaException, IOException {
		SignedData signedData = (SignedData) getESignature(esignature);
		SignerInfo[] sinfos = signedData.getSignerInfos();
		properties.put("index",new Integer(0));
		properties.put("level", new Integer(0));
		// Indices count nodes depth-first across the whole tree. Example: signer A with
		// countersignatures B and C, then signer D, gives A=0, B=1, C=2, D=3. After a signer's
		// subtree, "index" holds the last index used inside it, and the loop adds one.
		for (int s = 0;s < sinfos.length;s++,
						properties.put("index", new Integer(((Integer)properties.get("index")).intValue()+1))){
			recorre(sinfos[s], properties, method, target, preorder);
		}
		return signedData;
	}
	

	/**
	 * Invoca el método indicado sobre el nodo y devuelve el nodo resultante.
	 * @param nodo
	 * @param properties
	 * @param method
	 * @param target
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private Object invokeNode(Object nodo,
				Properties properties, Method method, Object target)			
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
			// The traversal method receives the current node under "nodo". Whatever it leaves
			// under that key becomes the node used afterwards, including when its descendants are
			// walked.
			properties.put("nodo",nodo);
			method.invoke(target, new Object[]{properties});
			return properties.get("nodo");
	}

	/**
	 * Recorre las contrafirmas del nodo y las sustituye por las obtenidas tras el recorrido.
	 * @param nodo
	 * @param properties
	 * @param method
	 * @param target
	 * @param preorder
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CodingException
	 */
	private void invokeDescendants(Object nodo,
			Properties properties, Method method, Object target, boolean preorder)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, CodingException {
		Integer index = (Integer)properties.get("index");
		Integer level = (Integer)properties.get("level");
		// Children are visited one level down. level is reset after each child because the
		// recursion below raises it again.
		Integer nextLevel = new Integer(level.intValue()+1);
		properties.put("level",nextLevel);
		Attribute[] uatts = null;
		if (nodo instanceof SignerInfo)
			uatts = ((SignerInfo)nodo).getUnsignedAttributes();
		else 
			uatts = ((CounterSignature)nodo).getUnsignedAttributes();
		Attribute[] contras = null;
		if (uatts != null)
			contras = getConcreteAttributes(uatts,ObjectID.countersignature,true);
		if (contras != null) {
			// There is one rebuilt attribute per original countersignature attribute. Each holds
			// the values returned by the traversal, in the same order.
			Attribute[] recontras = new Attribute[contras.length];
			for (int c=0;c<contras.length;c++){
				AttributeValue[] avc = contras[c].getAttributeValues();
				recontras[c] = new Attribute();
				for (int cv=0;cv<avc.length;cv++)
				{
					// Each countersignature takes the index after the last one used. index is then
					// reread below, so the next sibling is numbered after this child's whole
					// subtree.
					properties.put("index", new Integer(index.intValue()+1));
					CounterSignature cvtratada = (CounterSignature)
						recorre((CounterSignature)avc[cv], properties, method, target, preorder);
					recontras[c].addAttributeValue(cvtratada);
					index = (Integer)properties.get("index");
					properties.put("level",nextLevel);
				}
			}
			// A SignerInfo keeps its other unsigned attributes. Only the countersignature
			// attribute is removed and replaced by the rebuilt ones.
			if (nodo instanceof SignerInfo){
				((SignerInfo)nodo).removeUnSignedAttribute(ObjectID.countersignature);
				((SignerInfo)nodo).addUnsignedAttributes(recontras);
			} else {
				CounterSignature nodoCS = (CounterSignature)nodo;
				Attribute[] atributosNoContra = 
											getConcreteAttributes(uatts,ObjectID.countersignature,false);
				// setUnsignedAttributes replaces every unsigned attribute of the countersignature,
				// so the attributes that are not countersignatures are added back after the
				// processed countersignatures.
				nodoCS.setUnsignedAttributes(recontras);
				if (atributosNoContra != null)
					nodoCS.addUnsignedAttributes(atributosNoContra);
			}
		}
	}

	/**
	 * Recorre un nodo y sus descendientes, en preorden o en postorden.
	 * @param nodo
	 * @param properties
	 * @param method
	 * @param target
	 * @param preorder
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CodingException
	 */
	private Object recorre(Object nodo, Properties properties, Method method, Object target, boolean preorder) 
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, 
	CodingException {
		Integer index = (Integer)properties.get("index");
		Integer level = (Integer)properties.get("level");
		logger.debug("Recorriendo SignerInfo nodo "+index+", nivel "+level);
		if (preorder){
			// Invoca el metodo que recibe por parametro
			nodo = invokeNode(nodo, properties, method, target);
			invokeDescendants(nodo, properties, method, target, preorder);
		} else { // Postorder
			invokeDescendants(nodo, properties, method, target, preorder);
			// In postorder, the "index" left in properties when the method runs belongs to the
			// last descendant, not to this node. Only preorder callers can use "index" to select
			// nodes.
			nodo = invokeNode(nodo, properties, method, target);
		}
		return nodo;
	}
	
	/**
	 * Convierte un byte[] obtenido de una petición DE FIRMA en un objeto SignedData.
	 * En caso de que la firma sea implícita, este método establece el digest firmado de cada firmante.
	 * @param esignature
	 * @return
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws ClienteFirmaException
	 * @throws IOException
	 */
    private Object getESignature(byte[] esignature)
    throws CMSException, NoSuchAlgorithmException, ClienteFirmaException, IOException {
    	// Null input fails before any parsing.
    	if (esignature == null) throw new NullPointerException("Error en el parámetro de entrada");

    	SignedData keySignedData = null;
    	AlgorithmID hashAlgorithmIdentifier = null;
    	try {
    		ContentInfo origCI = new ContentInfo(new ByteArrayInputStream(esignature));
    		// The content type is compared as an OID built from its ID string.
    		if (!new ObjectID(origCI.getContentType().getID()).equals(ObjectID.cms_signedData)){
    			throw new ClienteFirmaException("El CMS no contiene un SignedData.");
    		}
    		keySignedData = (SignedData)origCI.getContent();
    	} catch (ClienteFirmaException cfe){
    		// ClienteFirmaException is rethrown so that a ContentInfo of another type is rejected,
    		// not retried below as a bare SignedData.
    		throw cfe;
    	} catch (Exception e){
    		// No es un ContentInfo: se interpreta directamente como SignedData
   			keySignedData = new SignedData(new ByteArrayInputStream(esignature));
    	}
    	
		// In implicit mode, each signer's message digest is taken from its own signed attributes
		// and set on the package for that signer's digest algorithm.
		if (keySignedData.getMode() == SignedData.IMPLICIT){
			SignerInfo[] sinfos = keySignedData.getSignerInfos();
			for (int s = 0;s<sinfos.length;s++){
				byte[] digest = keySignedData.getSignedDigest(s);
				hashAlgorithmIdentifier = keySignedData.getSignerInfos()[s].getDigestAlgorithm();
				keySignedData.setMessageDigest(hashAlgorithmIdentifier, digest);
			}
		}
		return keySignedData;
	}
    
    /**
     * The overload is chosen by static type. A byte[] argument parses a signature; a SignedData or
     * ContentInfo argument is encoded to bytes, and a SignedData is first wrapped in a signedData
     * ContentInfo.
     */
    private byte[] getESignature(Object esignature)
    throws CMSException{
    	byte[] resultadoFirma = null;
    	if (esignature instanceof SignedData)
    	{
			Content content = ContentInfo.create(ObjectID.cms_signedData, 
					((SignedData)esignature).toASN1Object());
			ContentInfo ci = new ContentInfo(content);
			resultadoFirma = ci.getEncoded();
    	} else if (esignature instanceof ContentInfo){
    		resultadoFirma = ((ContentInfo)esignature).getEncoded();
    	} else {
    		logger.error("Error: Estructura CMS no reconocida.");
    		// Any other object type is rejected.
    		throw new CMSException("Estructura CMS no reconocida.");
    	}
		return resultadoFirma;	
	}

    
    /**
     * Contrafirma un único SignerInfo.
     * @param sinfo
     * @param trustedSigners
     * @param certificado
     * @param messageDigest
     * @param signAlgorithm
	 * @throws CodingException 
	 * @throws IllegalArgumentException 
     * @throws SignatureException 
     * @throws SignManagerException 
     * @throws CertManagerException 
     */
    private void counterSignSingleSigner(SignerInfo sinfo, X509Certificate[] trustedSigners, X509Certificate certificado,
	        MessageDigest messageDigest, AlgorithmID signAlgorithm) 
    throws SignatureException, SignManagerException, CertManagerException, CodingException, IllegalArgumentException {
    	CounterSignature cs = null;
    	logger.verbose("Contrafirmando "+sinfo.toString(true));
        Attribute[] uattrs = sinfo.getUnsignedAttributes(ObjectID.countersignature);
        // When the signer carries no countersignature attribute, only the signer itself can be
        // countersigned.
        if (uattrs == null) { // Sin contrafirmas previas: se contrafirma el propio firmante si corresponde
        	if (isIdentified(sinfo.getSignerIdentifier(),trustedSigners)){
        		counterSignLeaf(sinfo, certificado, messageDigest, signAlgorithm);
        	}
        } else {
            Attribute[] unsignedAttributes = new Attribute[uattrs.length];
	        for (int i = 0; i < uattrs.length; i++) {
	        	AttributeValue[] attrValues = uattrs[i].getAttributeValues();
	        	unsignedAttributes[i] = new Attribute();
				for (int j = 0; j < attrValues.length; j++) {
					cs = new CounterSignature(attrValues[j].toASN1Object());
	                AttributeValue v = counterSignSingleCounterSigner(cs, trustedSigners, certificado, messageDigest, signAlgorithm);
	                unsignedAttributes[i].addAttributeValue(v);
	            }
            }
	
            // Set the unsigned attributes in the signerInfo.
            sinfo.removeUnSignedAttribute(ObjectID.countersignature);
            sinfo.addUnsignedAttributes(unsignedAttributes);
            // Same order as for countersignatures: children first, then the signer itself, if its
            // identifier matches one of trustedSigners.
            if (isIdentified(sinfo.getSignerIdentifier(),trustedSigners)){
           		counterSignLeaf(sinfo, certificado, messageDigest, signAlgorithm);
           	}
        }
    }

    /**
     * Puede haber varias contrafirmas para una firma original.
     * @param cs
     * @param trustedSigners
     * @param certificado
     * @param messageDigest
     * @param signAlgorithm
     * @return
     * @throws CodingException 
     * @throws SignManagerException 
     * @throws CertManagerException 
     * @throws SignatureException 
     */
    private AttributeValue counterSignSingleCounterSigner(CounterSignature cs, X509Certificate[] trustedSigners, 
    		X509Certificate certificado,
            MessageDigest messageDigest, AlgorithmID signAlgorithm) 
	throws SignatureException, SignManagerException, CertManagerException, CodingException {
    	CounterSignature nuevoAtr = null;
    	Attribute[] nopunsignedAttributes = cs.getUnsignedAttributes();
		Attribute[] unsignedAttributes = getConcreteAttributes(nopunsignedAttributes, ObjectID.countersignature, false);
        Attribute[] uattrs = getConcreteAttributes(nopunsignedAttributes, ObjectID.countersignature, true);
        if (uattrs == null) { // Sin contrafirmas previas: se contrafirma el propio nodo si corresponde
        	if (isIdentified(cs.getSignerIdentifier(),trustedSigners)){
        		counterSignLeaf(cs, certificado, messageDigest, signAlgorithm);
        	}
        } else {
            // The array is sized for all unsigned attributes: the non-countersignature ones first,
            // then the countersignature ones. Example: [X, CS1, Y] copies X and Y to positions 0
            // and 1, leaves ch = 2, and puts the rebuilt CS1 at position 2.
            Attribute[] atributosNuevos = new Attribute[nopunsignedAttributes.length];
            // ch stays 0 when there are no other attributes and otherwise ends equal to their
            // count. It is the offset where the countersignature attributes start.
            int ch = 0;
            if (unsignedAttributes != null)
            for (ch = 0; ch < unsignedAttributes.length; ch++)
            	atributosNuevos[ch] = unsignedAttributes[ch];
	        for (int i = 0; i < uattrs.length; i++) {
	        	AttributeValue[] attrValues = uattrs[i].getAttributeValues();
	        	atributosNuevos[ch+i] = new Attribute();
				for (int j = 0; j < attrValues.length; j++) {
					nuevoAtr = new CounterSignature(attrValues[j].toASN1Object());
	                AttributeValue v = counterSignSingleCounterSigner(nuevoAtr, trustedSigners, certificado, messageDigest, signAlgorithm);
	                atributosNuevos[ch+i].addAttributeValue(v);
	            }
            }
            cs.setUnsignedAttributes(atributosNuevos);
            // The node itself is countersigned only after its existing countersignatures have been
            // processed, so the loop above never visits the new one.
            if (isIdentified(cs.getSignerIdentifier(),trustedSigners)){
           		counterSignLeaf(cs, certificado, messageDigest,signAlgorithm);
           	}
        }
        return cs;
    }
    
    private void counterSignLeaf(Object firmante, X509Certificate certificado, MessageDigest messageDigest, AlgorithmID signAlgorithm)
    		throws CodingException, SignatureException, SignManagerException, CertManagerException {

    	CounterSignature cs;

    	Attribute[] signedAttributes = null;
        Attribute[] unsignedAttributes = null;
        byte[] digest = null;
    	IssuerAndSerialNumber ias = new IssuerAndSerialNumber(certificado);
    	byte[] firma = null;
    	if (firmante instanceof SignerInfo)
    		firma = ((SignerInfo)firmante).getSignatureValue();
    	else if (firmante instanceof CounterSignature)
    		firma = ((CounterSignature)firmante).getSignatureValue();
		// A countersignature covers the signature value of the node it is attached to. So the
		// message digest signed below is the hash of that value, not of the document.
		digest = messageDigest.digest(firma);

		AlgorithmID hashAlgId = AlgorithmHelper.getInstance().getAlgorithmID(
				hashHelper.getHashAlgorithm(signAlgorithm.getName()), false);
        // The digest algorithm of the countersignature comes from signAlgorithm, through the same
        // hash-name mapping used for signers.
        cs = new CounterSignature(ias, hashAlgId, signAlgorithm,null);
        // Se cargan los atributos firmados
        signedAttributes = createSignedAttributes(certificado, digest, Attributes);
        cs.setSignedAttributes(signedAttributes);
        // Se firman los atributos
        byte[] signedAttrs = DerCoder.encode(ASN
				.createSetOf(signedAttributes, true));
		// The signature value is computed over the DER-encoded signed attributes. The hash of the
		// countersigned value is also passed to signManager.
		byte[] signatureValue = signManager.signDigitally(signedAttrs, signAlgorithm.getName(), certificado, digest);
        cs.setSignatureValue(signatureValue);
        cs.counterSign(firma);
        // Se generan los atributos sin firmar configurados, dejando un hueco final para la contrafirma
        if (Attributes != null && Attributes.containsKey("inUnsignedAttributes")){
	        Attribute[] otrosAtributos = createUnsignedAttributes(Attributes);
	        if (otrosAtributos != null) {
	        	// The array has one slot more than the configured attributes. The last slot is
	        	// filled below with the new countersignature.
	        	unsignedAttributes = new Attribute[otrosAtributos.length + 1];
	        	for (int i = 0; i < otrosAtributos.length; i++)
	        		unsignedAttributes[i] = otrosAtributos[i];
	        }
	    }
        // Si hay atributos sin firmar ... se incluyen
        if (unsignedAttributes != null) {
            // Example: two configured unsigned attributes give an array of three, with the
            // countersignature at index 2. The configured attributes are attached to the
            // countersigned node together with the countersignature.
            unsignedAttributes[unsignedAttributes.length - 1] = new Attribute(cs);
        } else {
        	// Without configured unsigned attributes, the node receives only the countersignature.
        	unsignedAttributes = new Attribute[]{new Attribute(cs)} ;
        }
        // Agregamos la contrafirma
        if (firmante instanceof SignerInfo)
        	((SignerInfo)firmante).addUnsignedAttributes(unsignedAttributes);
        else if (firmante instanceof CounterSignature)
        	((CounterSignature)firmante).addUnsignedAttributes(unsignedAttributes);
    }

    /**
     * getOrExclude true keeps the attributes of type oid; false keeps all the others. The result
     * is null, never an empty array, for null input or when nothing is kept, so callers test for
     * null.
     */
    private Attribute[] getConcreteAttributes(Attribute[] attrs, ObjectID oid, boolean getOrExclude){
    	if (attrs == null) return null;
    	Vector vector = new Vector();
        for (int k = 0; k < attrs.length; k++) {
		  	if (attrs[k].getType().equals(oid) && getOrExclude) {
			    vector.addElement(attrs[k]);
		  	} else if (!attrs[k].getType().equals(oid) && !getOrExclude){
		  		vector.addElement(attrs[k]);
		  	}
		}
        if (vector.isEmpty()) {
		    return null;
		}
		Attribute[] r = new Attribute[vector.size()];
		vector.copyInto(r);
		return r;
    }
    
    /**
     * Comprueba que el certificado tiene ya un papel en el paquete SignedData. En caso contrario
     * lo añade al SignedData.
     * 
     * @param cmsSignature
     * @param certificado
     */
    private void addSignerCertificate(SignedData cmsSignature, X509Certificate certificado){
    	// The flag starts as found. A null lookup or a CMSException both count as not found, and
    	// either leads to adding the certificate.
    	boolean encontrado = true;
    	try {
			if (cmsSignature.getCertificate(new IssuerAndSerialNumber(certificado)) == null)
				encontrado = false;
		} catch (CMSException e) {
			encontrado = false;
		}
		if (!encontrado){
			logger.debug("Añadiendo certificado "+certificado.toString(false));
			cmsSignature.addCertificates(new X509Certificate[] {certificado});
		} else {
			logger.debug("Certificado encontrado: "+certificado.toString(false));
		}
    }
    
    /**
     * Calcula si el firmante de la firma está comprendido entre los certificados que se pasan
     * en el array.
     * 
     * @param signerId
     * @param trustedSigners
     * @return
     */
    private boolean isIdentified(CertificateIdentifier signerId, X509Certificate[] trustedSigners){
    	boolean identifies = false;
    	// A null identifier or a null list means no match, so nothing is countersigned.
    	if (signerId == null || trustedSigners == null) return false;
		for (int i = 0; i < trustedSigners.length; i++){
			if (signerId.identifiesCert(trustedSigners[i])) {
				identifies = true;
				break;
			}
		}
    	return identifies;
    }

    /**
     * Under "inSignedAttributes", the map holds OID strings mapped to single string values.
     */
    private Attribute[] createSignedAttributes(X509Certificate certificate, byte[] hash, HashMap Attributes)
	throws CodingException {
    	    	
		Attribute[] signedAttributes = null;
        CMSContentType cmsContentType = new CMSContentType(ObjectID.cms_data);//crear atributo del tipo comun
        ArrayList adicionales = new ArrayList();
        if (Attributes != null){
        	HashMap signatureInAttributes = (HashMap)Attributes.get("inSignedAttributes");
    		if (signatureInAttributes != null && !signatureInAttributes.isEmpty()){
    			Set set = signatureInAttributes.entrySet();
    			Iterator it = set.iterator();
    			while(it.hasNext())
    			{
    				Map.Entry me = (Map.Entry)it.next();
    				String key = (String)me.getKey();
    				
    				ObjectID objectID = ObjectID.getObjectID(key);
    				// Comprobación de que no se especifican atributos que deben autoincluirse de manera forzada
                    if (objectID == ObjectID.messageDigest
                            || objectID == ObjectID.serialNumber
                            || objectID == ObjectID.signingTime
                            || objectID == ObjectID.contentType)
                            {
                    logger.warn("El atributo "+key+" no debe ser especificado explicitamente.");
                    } else {
                    	// Each extra signed attribute takes a single string value, encoded as
                    	// PrintableString.
                    	String stringValue = (String)me.getValue();
                    	ASN1Object[] values = new ASN1Object[1];
                    	values[0] = new PrintableString(stringValue);

                    	adicionales.add(new Attribute(ObjectID.getObjectID(key), values));
                    }
    			}
    		}
        }
        // The four fixed attributes come first, then the configured extras in map iteration order.
        // Example: two extras give an array of six, with the extras at 4 and 5.
        signedAttributes = new Attribute[4+adicionales.size()];
        
        signedAttributes[0] = new Attribute(cmsContentType);
        signedAttributes[1] = new Attribute(ObjectID.messageDigest, new ASN1Object[] {new OCTET_STRING(hash)});
        // The serial number is written as its decimal string in a PrintableString.
        signedAttributes[2] = new Attribute(ObjectID.serialNumber, new ASN1Object[] {new PrintableString(certificate.getSerialNumber().toString())});
        // The signing time is the local clock at the moment the attributes are built.
        SigningTime signingTime = new SigningTime(new Date());
        signedAttributes[3] = new Attribute(signingTime);
        for (int k=0;k<adicionales.size();k++)
        	signedAttributes[4+k] = (Attribute) adicionales.get(k);
        return signedAttributes;
    }

    /**
     * Under "inUnsignedAttributes", the map holds OID strings mapped to lists of strings, and each
     * string becomes one PrintableString value. The countersignature OID is logged and skipped, as
     * are null or empty lists. Returns null when the map is empty, and may return an empty array
     * when every entry is skipped.
     */
    private Attribute[] createUnsignedAttributes(HashMap Attributes)
    {
            if (Attributes != null){
                HashMap unsignedAttributes = (HashMap) Attributes.get("inUnsignedAttributes");
                if (unsignedAttributes.size() > 0){
	                ArrayList unsignedAttributeList = new ArrayList();
                    if (unsignedAttributes != null && !unsignedAttributes.isEmpty())
	                {
	                    
	                    Set set = unsignedAttributes.entrySet();
	                    Iterator it = set.iterator();
	                    while (it.hasNext()) {
	                        Map.Entry me = (Map.Entry) it.next();
	                        String key = (String) me.getKey();

	                        ObjectID objectID = ObjectID.getObjectID(key);
	                        // Comprobación de que no se especifican contrafirmas como atributos
	                        if (ObjectID.countersignature.equals(objectID)){
	                        	logger.error("No se puede especificar contrafirmas como atributos.");
	                        } else {
		                        // PROGRAMACION DEFENSIVA, AMBOS DEBEN EXISTIR
		                        ArrayList values = (ArrayList) me.getValue();
		                        if (values != null && values.size() > 0)
		                        {
		                            ASN1Object[] assignedValues = new ASN1Object[values.size()];
		                            for (int i = 0; i < values.size(); i++) {
		                                assignedValues[i] = new PrintableString((String) values.get(i));
		                            }
		                            unsignedAttributeList.add(new Attribute(ObjectID.getObjectID(key), assignedValues));
		                        }
	                        }
	                    }
	                }
	                
		            Attribute[] unsignedAttributeArray = new Attribute[unsignedAttributeList.size()];
		            for (int i = 0; i < unsignedAttributeList.size(); i++) {
		                unsignedAttributeArray[i] = (Attribute) unsignedAttributeList.get(i);
		            }
		            return unsignedAttributeArray;
                }
            }
            return null;
    }
    

	private SignerInfo createSignerInfo(X509Certificate signerCert, AlgorithmID signAlgorithm, byte[] documentHash) 
	throws CodingException, SignManagerException, CertManagerException { 
		byte[] signatureValue = null;
		Attribute[] unsignedAttributes = null;
	
		// Unsigned attributes are built only when the configuration holds the
		// "inUnsignedAttributes" key.
		if (Attributes != null && !Attributes.isEmpty() && Attributes.containsKey("inUnsignedAttributes")){
			unsignedAttributes = createUnsignedAttributes(Attributes);
		}
		
		// The signature is computed over the DER encoding of these attributes as a SET OF.
		// documentHash enters it through the messageDigest attribute and is also passed to
		// signManager.
		Attribute[] signedAttributes = createSignedAttributes(signerCert, documentHash, Attributes);

		// encode the signed attributes
		byte[] signedAttrs = DerCoder.encode(ASN
				.createSetOf(signedAttributes, true));
		// se firman los atributos con el algoritmo indicado
		signatureValue = signManager.signDigitally(signedAttrs, signAlgorithm.getName(), signerCert, documentHash);

		String hashAlg = hashHelper.getHashAlgorithm(signAlgorithm.getName());
		AlgorithmID digestAlgorithm = hashHelper.getHashAlgorithmIdUsed(hashAlg);
		SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(
				signerCert), digestAlgorithm,	null);
		//agregar signedAttributes a la firma
		signerInfo.setSignedAttributes(signedAttributes);
		//agregar firma a la firma
		signerInfo.setSignatureValue(signatureValue);
        // Si hay atributos sin firmar ... se incluyen
        if (unsignedAttributes != null)
			if (unsignedAttributes.length > 0)            // se incluye en el signerInfo
            {
                signerInfo.setUnsignedAttributes(unsignedAttributes);
            }
		return signerInfo;
	}

	/* **************** METODOS PARA DETERMINAR LOS NODOS ENTEROS *********************************************/
	
	private void marcarNodos(byte[] esig, Properties properties){
		try {
			Method method_marcar = this.getClass().getMethod("_markNodes", new Class[]{Properties.class});
			// A fresh set is created on each call. _markNodes fills it with the Base64 signature
			// values of the selected nodes.
			properties.put("indices", new TreeSet());
			recorre(esig, properties, method_marcar, this, true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (CodingException e) {
			e.printStackTrace();
		} catch (CMSException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (ClienteFirmaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Metodo utilizado para recorrer todos los nodos de un árbol CMS y almacenar los valores
	 * firma de aquellos que se haya especificado en la propiedad "indexesToCounterSign" del properties.
	 * 
	 * @param properties - <li>indexesToCounterSign (Set): contiene el esquema de indices con los numeros a marcar</li>
	 */
	public void _markNodes(Properties properties){
		byte[] signature = null;
		Integer index = (Integer)properties.get("index");
		Set indices = (Set) properties.get("indexesToCounterSign");
		TreeSet altIndices = (TreeSet) properties.get("indices");
		// The Set passed as nodos must hold Integer values, because they are compared by equals
		// with the Integer traversal index.
		if(indices.contains(index)){
			Object nodo = properties.get("nodo");
			if (nodo instanceof SignerInfo) {
				signature = ((SignerInfo)nodo).getSignatureValue();
			} else {
				signature = ((CounterSignature)nodo).getSignatureValue();
			}
			logger.debug("Indice "+index+" seleccionado para contrafirmar. "+Base64Helper.getInstance().encodeBytes(signature));
			altIndices.add(Base64Helper.getInstance().encodeBytes(signature));
			properties.put("indices", altIndices);
		}
	}
	
}
