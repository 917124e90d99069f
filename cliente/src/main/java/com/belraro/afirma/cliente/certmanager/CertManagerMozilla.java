/*
 * Loads the user's certificates from the Mozilla NSS certificate database through JSS, and uses
 * their private keys to open CMS enveloped data. The constructor first starts a single
 * CryptoManager for the whole JVM, found from the profile directory under the user's home or
 * AppData folder. It then calls reload, which fills an alias map, a subject-name map and three
 * parallel arrays from the internal token and from every external token, keeping only certificates
 * marked with USER SSL trust. The getters, restrictTo and reload read or replace that state under
 * one lock. decipherEnvelopedCMS matches the envelope's recipients against the loaded
 * certificates, unwraps the content key with the matching private key, and decrypts the content
 * with an IAIK cipher.
 */
package com.belraro.afirma.cliente.certmanager;

import com.belraro.afirma.cliente.common.AppletLogger;
import com.belraro.afirma.cliente.common.EnvHelper;
import com.belraro.afirma.cliente.exceptions.ClienteFirmaRuntimeException;
import com.belraro.afirma.cliente.interfaz.PasswordWindow;
import com.belraro.afirma.cliente.utilidades.Platform;

import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.java.security.cert.CertificateException;
import iaik.java.security.cert.CertificateFactory;
import iaik.java.security.cert.X509Certificate;
import iaik.javax.crypto.Cipher;
import iaik.security.cipher.SecretKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.BERInputStream;
import org.mozilla.jss.CertDatabaseException;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.KeyDatabaseException;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.crypto.CryptoStore;
import org.mozilla.jss.crypto.CryptoToken;
import org.mozilla.jss.crypto.InternalCertificate;
import org.mozilla.jss.crypto.KeyWrapAlgorithm;
import org.mozilla.jss.crypto.KeyWrapper;
import org.mozilla.jss.crypto.ObjectNotFoundException;
import org.mozilla.jss.crypto.PrivateKey;
import org.mozilla.jss.crypto.SymmetricKey;
import org.mozilla.jss.crypto.TokenException;
import org.mozilla.jss.pkcs11.PK11InternalCert;
import org.mozilla.jss.pkix.cms.EncryptedContentInfo;
import org.mozilla.jss.pkix.cms.EnvelopedData;
import org.mozilla.jss.pkix.cms.IssuerAndSerialNumber;
import org.mozilla.jss.pkix.cms.RecipientInfo;
import org.mozilla.jss.pkix.primitive.Name;

/**
 * ACertManager backend that reads its certificates from the NSS databases of the current Mozilla
 * profile; all IAIK-typed certificates it returns are re-parsed copies of the JSS objects.
 */
class CertManagerMozilla extends ACertManager {

	/* Variable estatica para marcar que la biblioteca de Mozilla se ha inicializado ya en la maquina virtual actual 
	 */
	private static CryptoManager cm = null;

	/**
	 * Guards names, aliases, certificates and both maps: reload, the rebuild in restrictTo and
	 * every getter synchronize on it so callers never see half-rebuilt arrays.
	 */
	final private Object lock = new Object();
	
	/** Almacen de nombres de certificados */
	private String[] names;

	/** Almacen de alias de certificados */
	private String[] aliases;
	/** Almacen de certificados del usuario */
	private X509Certificate[] certificates;

	/**
	 * Keyed by getCertificateName of each certificate; two certificates that produce the same name
	 * keep only the one added last.
	 */
	private Map certificatesByName = new HashMap();
	/**
	 * Keyed by the NSS nickname; internal certificates are added before external ones, so an
	 * external certificate with the same nickname replaces the internal entry.
	 */
	private Map certificatesByAlias = new HashMap();
	
	/** Constructor de objetos CertManagerMozilla. Ademas de la creacion del objeto
	 * CertManagerMozilla se encarga de realizar la consulta de certificados que realiza, 
	 * inicialmente, el almacen.
	 * 
	 * @throws CertManagerException En caso de no poder inicializar el almacen Mozilla o cargar sus certificados.
	 */
	CertManagerMozilla() throws CertManagerException {
		logger.log(AppletLogger.DEBUG, "Iniciando CertManagerMozilla...");
		
		// Inicializamos la biblioteca criptografica de Mozilla
		try {
			// Must run before reload, because reload and every key lookup read the static
			// CryptoManager that this call sets.
			initCryptoManager();
		} catch (CertManagerException e) {
			throw new CertManagerException("Error al inicializar el almacen de certificados Mozilla.", e);
		}
		
		// Recargamos los certificados
		try {
			reload();
		} catch (CertManagerException e) {
			throw new CertManagerException("Error al cargar certificados del almacén Mozilla.", e);
		}
	}

	/**
	 * Indexes each alias-to-certificate entry of the given map under both its alias and its
	 * derived subject name, adding to whatever the two maps already hold.
	 */
	private void addCertificates(Map hash) {
		for(Iterator it = hash.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String alias = (String) entry.getKey();
			X509Certificate cert = (X509Certificate) entry.getValue();
			
			// Extraemos el nombre del certificado
			String subjectName = getCertificateName(cert);
			
			// Los añadimos 
			this.certificatesByAlias.put(alias, cert);
			this.certificatesByName.put(subjectName, cert);
		}
	}
	
	/**
	 * Rebuilds all state from the tokens: both maps are cleared, refilled from the internal and
	 * then the external certificates, and the three arrays are rebuilt so that aliases[i],
	 * names[i] and certificates[i] describe one certificate; the order follows the HashMap key
	 * set, not the store. The checked exceptions from reading or parsing certificates are wrapped
	 * in CertManagerException.
	 */
	public void reload() throws CertManagerException {
		try {
			synchronized(lock) {
				this.certificatesByAlias.clear();
				this.certificatesByName.clear();
		
				addCertificates(getInternalCertificates());
				addCertificates(getExternalCertificates());
				
				// Array lengths come from the alias map; the name map can be smaller when names
				// collide, so names is derived again per alias here.
				this.aliases = (String[]) this.certificatesByAlias.keySet().toArray(new String[this.certificatesByAlias.size()]);
				this.names = new String[this.aliases.length];
				this.certificates = new X509Certificate[this.aliases.length];

				for(int i = 0; i < this.aliases.length; i++) {
					certificates[i] = (X509Certificate) this.certificatesByAlias.get(this.aliases[i]); 
					names[i] = getCertificateName(this.certificates[i]);
				}
			}
		} catch(IOException ex) {
			throw new CertManagerException("Error de E/S cargando certificados: " + ex.getMessage(), ex);
		} catch (TokenException te) {
			throw new CertManagerException("Error TokenException cargando certificados: " + te.getMessage(), te);
		} catch (CertificateException ce) {
			throw new CertManagerException("Error CertificateException cargando certificados: " + ce.getMessage(), ce);
		} catch (CertificateEncodingException cee) {
			throw new CertManagerException("Error CertificateEncodingException cargando certificados: " + cee.getMessage(), cee);
		}
	}
	
	/**
	 * Keeps only loaded certificates equal to some entry of the argument, which must be non-null;
	 * for example, with A, B and C loaded and B, D passed, only B remains. The selection reads the
	 * current arrays, then the state is rebuilt under the lock the same way reload does.
	 */
	public void restrictTo(X509Certificate[] certificates) {
		// Almacen de datos temporal para conservar solo aquellos certificados validos
		Map goodCerts = new HashMap();
		for (int i = 0; i < this.certificates.length; i++) {
			boolean encontrado = false;
			// The inner loop stops at the first match, so each loaded certificate is put into
			// goodCerts at most once.
			for (int x = 0; x < certificates.length && !encontrado; x++) {
				encontrado = this.certificates[i].equals(certificates[x]);
				if (encontrado) {
					goodCerts.put(this.aliases[i], this.certificates[i]);
				}
			}
		}
		
		synchronized(lock) {
			this.certificatesByAlias.clear();
			this.certificatesByName.clear();
	
			addCertificates(goodCerts);
			
			this.aliases = (String[]) this.certificatesByAlias.keySet().toArray(new String[this.certificatesByAlias.size()]);
			this.names = new String[this.aliases.length];
			// The loop below reassigns each slot from the alias map, so the three arrays line up
			// index by index regardless of the order values() returned.
			this.certificates = (X509Certificate[]) this.certificatesByAlias.values().toArray(new X509Certificate[this.certificatesByAlias.size()]);

			for(int i = 0; i < this.aliases.length; i++) {
				this.certificates[i] = (X509Certificate) this.certificatesByAlias.get(this.aliases[i]); 
				names[i] = getCertificateName(this.certificates[i]);
			}
		}
	}
	   /** Metodo que obtiene el cryptoManager, inicializandolo si no lo esta
	     * anteriormente
	     * @throws CertManagerException Si ocurre algun error al obtener o inicializar
	     * el cryptoManager
	     */
	    private static void initCryptoManager() throws CertManagerException {
	        // Static and shared by every instance: once cm is set, later calls return without
	        // touching NSS or the profile.
	        logger.log(AppletLogger.DEBUG, "initCryptoManager...");
	        String profileDir=null;
	        String user_path = null;

	        if (CertManagerMozilla.cm == null) {
	            try {
	                logger.debug("Trazando instanciacion de initCrytoManager...");
	                profileDir = guessProfileDir();

	                /*
	                 * Ruta de usuario de la aplicacion, que se muestra en los mensajes de error
	                 */
	                user_path= System.getProperty("afirma.user.path");
					
					try {
						logger.debug("Invocando CryptoManager.initialize(" + 
						        profileDir +","+
						        user_path +")");
		                // Opens the NSS databases of the detected profile; if something else in
		                // the JVM already initialized NSS, AlreadyInitializedException is logged
		                // and the existing instance is fetched below.
		                CryptoManager.initialize(profileDir);
	                } catch(AlreadyInitializedException e) {
	                	// Si estaba inicializado, ignoramos el hecho y continuamos
	                	logger.log(AppletLogger.DEBUG, e);
	                } catch (UnsatisfiedLinkError e) {
						logger.log(AppletLogger.FATAL, "Error al inicializar las bibliotecas nativas: " + e.getMessage());
						// The rethrown error leaves the inner try and is caught by the outer
						// UnsatisfiedLinkError handler, which shows the PATH dialog and converts
						// it into a CertManagerException.
						throw new UnsatisfiedLinkError("No se han encontrado las librerías nativas JSS3 en el path.");
	                } catch(NoSuchMethodError e) {
	                	// A NoSuchMethodError here signals a JSS jar whose API does not match the
	                	// native library; the dialog names the application's own copy under
	                	// afirma.user.path and the JRE extension directories from java.ext.dirs.
	                	JOptionPane.showMessageDialog(null, "Se ha detectado una versión incorrecta de jss33.jar\n\n" + "Es posible que exista una versión anterior de jss33.jar en el directorio \n" + "de extensión de la JRE. Esta versión no es compatible con la versión del\n" + "Cliente que desea ejecutar. Para solucionar el problema copie la librería:\n" + "      " + user_path + File.separator + "jss33.jar\n" + "al directorio:\n" + "      " + System.getProperty("java.ext.dirs") + ",\n" + "sobrescribiendo si fuera necesario.", "Error de incompatibilidad de librerías", JOptionPane.ERROR_MESSAGE);
	                	// This CertManagerException, like any thrown by guessProfileDir, is caught
	                	// by the outer CertManagerException handler and wrapped once more.
	                	throw new CertManagerException("Problema al cargar librerías nativas", e);
	                }

	                // Ya nos aseguramos de que esta inicializado, recuperamos el CryptoManager
	                CertManagerMozilla.cm = CryptoManager.getInstance();
	                // The callback is asked by NSS for the token password when a protected key or
	                // token is accessed.
	                CertManagerMozilla.cm.setPasswordCallback(new PasswordWindow(4));
	            } catch (KeyDatabaseException e) {
	                throw new CertManagerException("Error KeyDatabaseException inicializando CryptoManager: " + e.getMessage(), e);
	                } catch (CertDatabaseException e) {
	                throw new CertManagerException("Error CertDatabaseException inicializando CryptoManager: " + e.getMessage(), e);
	            } catch (GeneralSecurityException e) {
	                throw new CertManagerException("Error GeneralSecurityException inicializando CryptoManager: " + e.getMessage(), e);
	            } catch (org.mozilla.jss.NotInitializedException e) {
	                throw new CertManagerException("Error NotInitializedException inicializando CryptoManager: " + e.getMessage(), e);
	            } catch (CertManagerException ex) {
	                throw new CertManagerException("Error CertManagerException inicializando CryptoManager: " + ex.getMessage(), ex);
	            } catch (UnsatisfiedLinkError e) {
					logger.log(AppletLogger.FATAL, "Error al inicializar las bibliotecas nativas: " + e.getMessage());
					JOptionPane.showMessageDialog(null, "No se han podido copiar las librerías necesarias para Firefox.  \n" + "Es probable que no tenga privilegios de escritura en directorios\n" + "del PATH. Siga las instrucciones para solucionar este problema: \n" + "   1.Pulse botón derecho sobre Mi PC y seleccione Propiedades\n" + "   2.Seleccione Opciones Avanzadas. \n" + "   3.Pulse el botón Variables de entorno.\n" + "   4.Busque la variable PATH y modifiquela añadiendo:\n" + "       " + user_path + "\n" + "   5.Reinicie Firefox.", "Error al copiar librerías Mozilla-JSS", JOptionPane.ERROR_MESSAGE);
					throw new CertManagerException("No se han encontrado las librerías nativas JSS3 en el path.");
	            } 
	        }
	    }

	/**
	 * Returns the first existing profile base directory among the candidates for the current
	 * platform flag, trying Unix-style home paths before AppData paths.
	 */
	private static String guessProfileBaseDir() throws CertManagerException {
		logger.log(AppletLogger.DEBUG, "guessProfileBaseDir...");
		
		String userName = System.getProperty("user.name");
		String userHome = System.getProperty("user.home");
		String appDataDir = EnvHelper.getEnvVarIgnoreCase("AppData");

		// When AppData is unset, the Windows candidates below start with the text null and are
		// tried as relative paths.
		if(appDataDir != null) {
			// Only prints a notice; a missing user name in AppData does not change the path.
			if((appDataDir.toUpperCase()).indexOf(userName.toUpperCase()) < 0)
				System.out.println("No se ha encontrado " + userName + " en " + appDataDir);
			File f = new File(appDataDir);
			if(f == null || !f.exists() || !f.isDirectory()) {
				char[] newAppDataDir = appDataDir.toCharArray();
				char[] tmpUserHome = userHome.toCharArray();
				for(int i = 0; i < tmpUserHome.length; i++) {
					if(newAppDataDir.length <= i) { // Si nos hemos pasado, salimos  
						newAppDataDir = (new String(tmpUserHome)).toCharArray();
						break;
					}
					if(tmpUserHome[i] != newAppDataDir[i])
						newAppDataDir[i] = tmpUserHome[i];
				}
				appDataDir = new String(newAppDataDir);
				System.out.println("ApplicationDataDir reconfigurado a: " + appDataDir);
			}
		}
		
		// Used only in the Mozilla suite layout, where the profile folder has a fixed name.
		String mozillaProfileName = "default";
		
		String[] applicationUserHome = null;
		// Platform.firefox is checked first; if neither flag is set no directory is tried at all.
		if(Platform.firefox)
			applicationUserHome = new String[] {
					userHome + "/.mozilla/Firefox/Profiles/", 	// UNIX
					userHome + "/.mozilla/firefox/", 			// UNIX
					appDataDir + "/Mozilla/Firefox/Profiles/",	// Windows
					appDataDir + "/Mozilla/Firefox/",			// Windows
					appDataDir + "/Phoenix/Profiles/"			// Windows, Phoenix
			};
		else if(Platform.mozilla)
			applicationUserHome = new String[] {
					userHome + "/.mozilla/" + mozillaProfileName + "/", // UNIX
					appDataDir + "/Mozilla/Profiles/" + mozillaProfileName + "/" // Windows
			};
		else
			throw new CertManagerException("Plataforma no soportada");
		
		// Probamos una a una las carpetas base
		File baseDir = null;
		int i = 0;
		// The do-while always tries the first candidate and stops at the first that exists; if
		// none exists, baseDir is the last candidate and the check below throws.
		do {
			baseDir = new File(applicationUserHome[i]);
			i++;
		} while(!baseDir.exists() && i < applicationUserHome.length);

		if(!baseDir.exists())
			throw new CertManagerException("No se ha encontrado el directorio base de profiles.");
				
		System.out.println("Directorio de perfiles detectado: " + baseDir.getAbsolutePath());
		
		return baseDir.getAbsolutePath();
	}
	
	/** Metodo que devuelve la ruta del directorio profile de Firefox asociado al usuario
	 * actual de Firefox en la maquina.
	 *
	 * @return Ruta en formato String al directorio profile para el usuario actual de Firefox.
	 * @throws CertManagerException Cuando no se puede encontrar el directorio profile de Firefox asociado.
	 */			
	private static String guessProfileDir() throws CertManagerException {
				
		// Picks the profile folder inside the base directory whose name ends in .slt or .default.
		logger.log(AppletLogger.DEBUG, "guessProfileDir...");

		String applicationUserHome = guessProfileBaseDir();

		// Miramos a ver si podemos encontrar el directorio profile de Firefox donde esta,
		// supuestamente, nuestra coleccion de certificados.
		
		// Creamos un File del directorio base del perfil
		File fProfiles = new File(applicationUserHome);
	
		// Obtenemos un listado con los directorios que acaban en .slt o .default
		String[] sProfiles = fProfiles.list(
			new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return (name.endsWith(".slt") || name.endsWith(".default") );
				}
			}
		);
		// File.list returns null when the base path is not a readable directory, so both null and
		// empty mean no profile.
		if ((sProfiles==null) || (sProfiles.length==0))	{
			throw new CertManagerException("No se ha encontrador el directorio de profiles.");
		} else {
			logger.log(AppletLogger.VERBOSE, sProfiles.length + " profiles encontrados.");
			// With several profiles only the first listed is used; File.list gives no ordering
			// guarantee, so which one wins can differ between systems.
			String s = new File(fProfiles, sProfiles[0]).getAbsolutePath();
			logger.log(AppletLogger.INFO, "Usando profile " + s);
			return s;
		}
	}
	
	/**
	 * Reads every certificate of the internal key storage token and returns those with USER SSL
	 * trust, keyed by nickname and converted to IAIK certificates; a repeated nickname keeps the
	 * last certificate read.
	 */
	private Map getInternalCertificates() throws CertificateException, IOException, TokenException, CertificateEncodingException {
		PK11InternalCert intCert = null;
		X509Certificate x509cert = null;
		// Extraer todos los certificados almacenados 
		CryptoStore	cs2=cm.getInternalKeyStorageToken().getCryptoStore();
		org.mozilla.jss.crypto.X509Certificate []intcs=cs2.getCertificates();

		Map map = new HashMap();
		
		for (int i=0;i<intcs.length;i++) {
			// En el campo SSL Trust de los certificacos se define su categoria
			InternalCertificate intCert2 = (InternalCertificate) intcs[i]; 
			
			// Si es un certificado de usuario...
			if (intCert2.getSSLTrust() == InternalCertificate.USER){
				intCert=(PK11InternalCert)intcs[i];
	
				logger.log(AppletLogger.DEBUG, "Certificado de usuario encontrado:");
				logger.log(AppletLogger.DEBUG, "###" + intCert.getVersion());
				logger.log(AppletLogger.DEBUG, "###" + intCert.getSerialNumber());
				logger.log(AppletLogger.DEBUG, "###" + intCert.getNickname());
				logger.log(AppletLogger.DEBUG, "###" + intCert.getIssuerDN().getName());
				logger.log(AppletLogger.DEBUG, "###" + intCert.getPublicKey());
				logger.log(AppletLogger.DEBUG, "###" + intCert.getSubjectDN());
				
				x509cert = toX509(intcs[i]);
				map.put(((PK11InternalCert)intcs[i]).getNickname(), x509cert);
										
			} else {
				logger.debug("Certificado interno de no-usuario encontrado (SSLTrust= " + intCert2.getSSLTrust() + "): " + intcs[i].getSubjectDN().getName());
			}
		}

		return map;
	}
	
	/**
	 * Re-parses the DER encoding with the IAIK factory so the rest of the class works with IAIK
	 * certificates; the finally block closes the stream even when parsing fails.
	 */
	private X509Certificate toX509(org.mozilla.jss.crypto.X509Certificate x509SunCert ) throws CertificateException, IOException, CertificateEncodingException {
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(x509SunCert.getEncoded());
      
		try {
			return (X509Certificate) cf.generateCertificate(bais);
		} finally {
			bais.close();
		}
	}
	
	/**
	 * Same USER-trust filter as getInternalCertificates, applied to the store of each external
	 * token; all tokens share one map, so a nickname seen on a later token replaces an earlier
	 * one.
	 */
	private Map getExternalCertificates() throws TokenException, CertificateException, IOException, CertificateEncodingException {
		
		logger.log(AppletLogger.DEBUG, "initExternalCertificates...");		
		PK11InternalCert intCert = null;

		X509Certificate x509cert = null;
		
		org.mozilla.jss.crypto.X509Certificate[] extcs = null;
		CryptoToken slot = null;
		CryptoStore cs = null;

		Enumeration eToken = cm.getExternalTokens();
		
		Map map = new HashMap();
		while (eToken.hasMoreElements()) {
			slot = (CryptoToken)eToken.nextElement();

			cs = slot.getCryptoStore(); 
			
	        extcs = cs.getCertificates();

	        for (int i=0;i<extcs.length;i++){
	           	InternalCertificate intCert2 = (InternalCertificate) extcs[i]; 
	           	// Si es un certificado de usuario...
				if (intCert2.getSSLTrust() == InternalCertificate.USER){
					intCert = (PK11InternalCert)extcs[i];

	           		logger.log(AppletLogger.DEBUG, "Certificado externo de usuario encontrado:");
	           		logger.log(AppletLogger.DEBUG, "###" + intCert.getVersion());
	            	logger.log(AppletLogger.DEBUG, "###" + intCert.getSerialNumber());
	            	logger.log(AppletLogger.DEBUG, "###" + intCert.getNickname());
					logger.log(AppletLogger.DEBUG, "###" + intCert.getIssuerDN().getName());
	            	logger.log(AppletLogger.DEBUG, "###" + intCert.getPublicKey());
	            	logger.log(AppletLogger.DEBUG, "###" + intCert.getSubjectDN());
	
	            	x509cert = toX509(extcs[i]);
					map.put(extcs[i].getNickname(), x509cert);
					
				} else {
					logger.log(AppletLogger.DEBUG, "Certificado externo de no-usuario encontrado (SSL Trust = " + intCert2.getSSLTrust() + "): " + intCert2.getSubjectDN().getName());
				}
			}
		}
		return map;
	}

	/**
	 * Returns the array built by the last reload or restrictTo; callers get that same array
	 * instance.
	 */
	public String[] getNames() {
		synchronized(lock) {
			return names;
		}
	}

	public String[] getAliases() {
		synchronized(lock) {
			return aliases;
		}
	}

	public X509Certificate[] getCertificates() {
		synchronized(lock) {
			return certificates;
		}
	}

	/**
	 * Index must be in 0 to certificates.length - 1, otherwise ArrayIndexOutOfBoundsException;
	 * positions match getAliases and getNames.
	 */
	public X509Certificate getCertificateWithIndex(int index) {
		synchronized(lock) {
			return certificates[index];
		}
	}

	/**
	 * Returns null when no loaded certificate has this nickname.
	 */
	public X509Certificate getCertificateWithAlias(String alias) {
		synchronized(lock) {
			return (X509Certificate) this.certificatesByAlias.get(alias);
		}
	}
	
	/**
	 * Returns null for an unknown name; with colliding names the last certificate added is
	 * returned.
	 */
	public X509Certificate getCertificateWithName(String name) {
		synchronized(lock) {
			return (X509Certificate) this.certificatesByName.get(name);
		}
	}

	/**
	 * Looks up the NSS certificate by issuer and serial number, then its private key, while
	 * holding the lock; ObjectNotFoundException signals either lookup failing.
	 */
	public Key getPrivateKey(X509Certificate cert) throws CertificateException, java.security.cert.CertificateException, ObjectNotFoundException, TokenException {
		synchronized(lock) {
			// Installs a fresh password callback before each key lookup, so the token can prompt
			// again if it needs the password.
			cm.setPasswordCallback(new PasswordWindow(4));
			
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
			// Converted to a JCA certificate to obtain the issuer as DER bytes through
			// getIssuerX500Principal, the form findCertByIssuerAndSerialNumber takes.
			java.security.cert.X509Certificate cert2 =(java.security.cert.X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
			
			
			PrivateKey key = null;
	    	byte [] bytesName = cert2.getIssuerX500Principal().getEncoded();
	    	INTEGER serialNumber = new INTEGER(cert.getSerialNumber());
	
	    	// Obtenemos el certificado con ese emisor y ese serial...
	    	org.mozilla.jss.crypto.X509Certificate cert3 = cm.findCertByIssuerAndSerialNumber(bytesName, serialNumber);
	    	// Con el certificado obtenemos la clavePriva asociada
	    	key = cm.findPrivKeyByCert(cert3);
	
	    	return key;
		}
	}
	
	/**
	 * Same lookup as the other getPrivateKey but from a JSS Name, DER-encoded first; it does not
	 * take the lock or reset the password callback.
	 */
	public Key getPrivateKey (INTEGER serialNumber, Name issuerDN)
		   throws ObjectNotFoundException, TokenException {

		Key key = null;

		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		try {
			issuerDN.encode(ostr);
		} catch (IOException ioe) {
			// An encoding failure of the issuer name is reported as the key not being found.
			throw new ObjectNotFoundException("Error IO.");
		}
		byte[] byts = ostr.toByteArray();
		org.mozilla.jss.crypto.X509Certificate userCert = 	cm.findCertByIssuerAndSerialNumber(byts, serialNumber);
		// Con el certificado obtenemos la clavePriva asociada
		key = cm.findPrivKeyByCert(userCert);

		return key;
	}


	/**
	 * Returns null, after printing the stack trace, if IAIK cannot parse the bytes; every later
	 * failure becomes a ClienteFirmaRuntimeException. The IAIK parse is also kept as the last
	 * decoding fallback below.
	 */
	public byte[] decipherEnvelopedCMS(byte[] envelopedData) {
		EnvelopedData.Template tmp = new EnvelopedData.Template();
		EnvelopedData         enveloped = null;

		iaik.cms.EnvelopedData	iaikEnveloped = null;
		try {
			iaikEnveloped = new iaik.cms.EnvelopedData(new ByteArrayInputStream(envelopedData));
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(envelopedData);
			BERInputStream bis = new BERInputStream(bais);
					
			ASN1InputStream asn1In = new ASN1InputStream(envelopedData);

			// Intentamos decodificar el sobre como ASN.1, despues como BER
			// y finalmente a partir de la codificacion de IAIK
			try {
				// Each fallback runs only on InvalidBERException; the third decodes IAIK's own
				// re-encoding of the envelope.
				enveloped = (EnvelopedData) tmp.decode(asn1In);
			} catch (InvalidBERException ex) {
				try {
					enveloped = (EnvelopedData) tmp.decode(bis);
				} catch (InvalidBERException ex2) {
					enveloped = (EnvelopedData) tmp.decode(
							new ByteArrayInputStream(iaikEnveloped.getEncoded()));
				}
			}
	
			// Obtenemos los receptores a los que esta destinado el sobre
			SET certSet = enveloped.getRecipientInfos();
	
			// Recorrer y recuperar la coleccion de recipientInfos
			RecipientInfo[] 		recs2 = new RecipientInfo[certSet.size()];
			SymmetricKey			key = null;
			KeyWrapper 				wrapper = null;
			AlgorithmID             algorithmID = null;
			ByteArrayOutputStream algStream = new ByteArrayOutputStream();
			// The content-encryption AlgorithmIdentifier is DER-encoded and re-parsed as an IAIK
			// AlgorithmID, which later supplies the key type name, the cipher and its parameters.
			EncryptedContentInfo encContentInfo = enveloped.getEncryptedContentInfo();
			encContentInfo.getContentEncryptionAlgorithm().encode(algStream);
			algorithmID = new AlgorithmID(new DerInputStream(new ByteArrayInputStream(algStream.toByteArray())));
	
			logger.debug("Algoritmo usado: "+algorithmID.getImplementationName() + " : " + algorithmID.getRawImplementationName());
			
			logger.info("Analizando receptores...");
			// Stops at the first recipient whose key was unwrapped; recipients with no matching
			// loaded certificate or key give null and are skipped.
			for (int x=0; x < certSet.size() && key == null; x++) {
				recs2[x] = (RecipientInfo)certSet.elementAt(x);
	
	            // Obtenemos la clave privada para un emisor y un serial concreto...
				PrivateKey key2 = getPrivateKeyByIssuerAndSerial(recs2[x].getissuerAndSerialNumber());
				if (key2 != null) {
					logger.info("Certificado autorizado encontrado en almacén: " + recs2[x].getissuerAndSerialNumber().getIssuer().getRFC1485() + " SN#=" + recs2[x].getissuerAndSerialNumber().getSerialNumber());					
		
					// Clave simetrica cifrada para este receptor
		            OCTET_STRING os = recs2[x].getEncryptedKey();
		            // Usar un KeyWrapper para ayudar en el proceso. Inicializarlo y usarlo para
		            // descifrar la clave.
		
		            wrapper = cm.getInternalKeyStorageToken().getKeyWrapper(KeyWrapAlgorithm.RSA);
		
		            // Usamos la clave privada para la desencriptacion: 
		            wrapper.initUnwrap(key2, null);
		            // Determinamos el algoritmo de descifrado de contenido utilizado
		            SymmetricKey.Type symmetricKeyType = null;
		            
		            // AES is tested first and 3DES before DES because the name 3DES also contains
		            // DES: a name containing 3DES maps to DES3, one with only DES maps to DES.
		            if (algorithmID.getRawImplementationName().indexOf("AES")>=0)
		            	symmetricKeyType = SymmetricKey.Type.AES;
		            else if (algorithmID.getRawImplementationName().indexOf("3DES")>=0)
		            	symmetricKeyType = SymmetricKey.Type.DES3;
		            else if (algorithmID.getRawImplementationName().indexOf("DES")>=0)
		            	symmetricKeyType = SymmetricKey.Type.DES;
		            else if (algorithmID.getRawImplementationName().indexOf("RC4")>=0)
		            	symmetricKeyType = SymmetricKey.Type.RC4;
		            else
		            	throw new ClienteFirmaRuntimeException("Algoritmo " + algorithmID.getName() + " no soportado por Mozilla JSS");
		
		            // Desenvolvemos la clave simetrica
		            key = wrapper.unwrapSymmetric(os.toByteArray(), symmetricKeyType, SymmetricKey.Usage.DECRYPT, 0);
		
				}
			}
			
			// Reached when no recipient matched a loaded certificate with an available key; the
			// outer catch wraps this exception again.
			if (key == null)
				throw new ClienteFirmaRuntimeException("No se ha encontrado un certificado autorizado para la recuperación del sobre.");
			
			// Con la clave simetrica recuperada y el AlgorithmID desciframos el contenido
			// utilizando una instancia de Cipher y una instancia de SecretKey
			logger.info("Desencriptando sobre...");
	        // Recuperar el cifrado del contenido (EncryptedContentInfo)
			byte[] cip = encContentInfo.getEncryptedContent().toByteArray();
	    
	        // The IAIK cipher is built from the envelope's algorithm and initialised with the raw
	        // bytes of the unwrapped key plus the envelope's parameters, such as the IV.
	        Cipher ci = algorithmID.getCipherInstance();     
	        ci.init(Cipher.DECRYPT_MODE, 
	                new SecretKey(key.getKeyData(),algorithmID.getRawImplementationName()),
	                algorithmID.getAlgorithmParameters());     
			byte[] clear = ci.doFinal(cip);

			// Ya tenemos el contenido desencriptado...
			logger.info("Resultado recuperado: " + clear.length + " bytes");
	        return clear;
		} catch (Exception e) {
			// Catches everything thrown above, including ClienteFirmaRuntimeException, and rewraps
			// it under one generic message.
			throw new ClienteFirmaRuntimeException("Error al descifrar el sobre digital", e);
		}
	}

	/**
	 * Returns null when no loaded certificate has this issuer and serial number, or when NSS finds
	 * no key for it; other failures become ClienteFirmaRuntimeException.
	 */
	private PrivateKey getPrivateKeyByIssuerAndSerial(IssuerAndSerialNumber issuer)  {
		
		String certName = null;
		try {
			// Obtenemos el certificado con ese emisor y ese serial...
			X509Certificate cert = recoverCertificate(issuer.getIssuer(), issuer.getSerialNumber());
			if (cert != null) {
				logger.info("Certificado encontrado: " + cert.getSubjectDN().getName());
				certName = getCertificateName(cert);
				// ... y con el certificado extraemos la clave privada
				return (PrivateKey) getPrivateKey(cert);
			}
		} catch (ObjectNotFoundException e) {
			logger.error("No se ha encontrado la clave privada para el certificado " + certName);
			return null;
		} catch (TokenException e) {
			throw new ClienteFirmaRuntimeException("Error de acceso a la clave privada del certificado", e);
		} catch (CertificateEncodingException e) {
			throw new ClienteFirmaRuntimeException("Error CertificateEncodingException accediendo a la clave privada del certificado", e);
		} catch (java.security.cert.CertificateException e) {
			throw new ClienteFirmaRuntimeException("Error CertificateException accediendo a la clave privada del certificado", e);
		} catch (Exception e) {
			throw new ClienteFirmaRuntimeException("Error al recuperar la clave privada del certificado.", e);
		}
		return null;
	}

	/**
	 * Searches only the certificates loaded by reload or restrictTo, not the whole NSS store, and
	 * returns the first with the same issuer and serial number, or null.
	 */
	private X509Certificate  recoverCertificate(Name issuerDN, INTEGER serial) throws Exception {

		iaik.asn1.structures.Name issuerDN2 = null;
		
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		issuerDN.encode(ostr);
		
		// The JSS Name is re-encoded and parsed as an IAIK Name so both issuers are compared as
		// strings from the same kind of Name.
		issuerDN2 = new iaik.asn1.structures.Name(ostr.toByteArray());
	
		for (int i=0;i<certificates.length;i++)	{
			boolean mismoEmisor= 
				certificates[i].getIssuerDN().getName().equals(issuerDN2.getName());
			boolean mismoNumeroSerie= 
				certificates[i].getSerialNumber().compareTo(serial) == 0;

			if (mismoEmisor && mismoNumeroSerie) {
				return certificates[i];
			}
		}
		return null;
	}

}
