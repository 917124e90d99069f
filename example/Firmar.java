/*
 * Prints each name ACertManager returns with its index, then reads the whole file named by args[0]
 * into memory. CMSSignatureFormat signs it with the certificate at index 0 under SHA-256 with RSA,
 * and the signature is written next to the input.
 */
import com.belraro.afirma.cliente.certmanager.ACertManager;
import com.belraro.afirma.cliente.common.AppletLogger;
import com.belraro.afirma.cliente.signatureformat.CMSSignatureFormat;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Ejemplo: muestra los certificados del almacen de Firefox del usuario y firma el fichero dado
 * con el primero, en una firma CMS implicita que guarda en fichero.p7s.
 */
public class Firmar {

	public static void main(String[] args) throws Exception {
		// Sets the INFO threshold for the run before any other call can log.
		AppletLogger.setGlobalThreshold(AppletLogger.INFO);
		ACertManager almacen = ACertManager.getInstance();
		String[] nombres = almacen.getNames();
		for (int i = 0; i < nombres.length; i++)
			System.out.println("Certificado " + i + ": " + nombres[i]);
		byte[] datos = Files.readAllBytes(Paths.get(args[0]));
		byte[] firma = CMSSignatureFormat.getInstance().signImplicitData(datos,
				(X509Certificate) almacen.getCertificateWithIndex(0), AlgorithmID.sha256WithRSAEncryption);
		Files.write(Paths.get(args[0] + ".p7s"), firma);
		System.out.println("Firma guardada en " + args[0] + ".p7s");
	}
}
