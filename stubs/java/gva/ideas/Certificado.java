/* Suplente de la biblioteca de firma gva.ideas (no disponible): certificado de la tarjeta.
 * El directorio de certificados revocados es una lista de números de serie en hexadecimal
 * (propiedad "minotor.revocados", por defecto stubs/revocados.txt). */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDirectorio;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class Certificado {

	private final X509Certificate certificado;
	
	Certificado(X509Certificate certificado) {
		
		this.certificado = certificado;
	}
	
	/**
	 * @return TRUE si la fecha actual está dentro de su validez.
	 */
	public boolean esValido() {
		
		try {
			certificado.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}
	
	/**
	 * @return TRUE si su número de serie está en la lista de revocados.
	 */
	public boolean estaRevocado() throws ExcepcionDirectorio {
		
		String ruta  = System.getProperty("minotor.revocados", "stubs/revocados.txt");
		String serie = certificado.getSerialNumber().toString(16);
		try {
			for (String linea : Files.readAllLines(Paths.get(ruta)))
				if (linea.trim().equalsIgnoreCase(serie))
					return true;
			return false;
		} catch (IOException e) {
			throw new ExcepcionDirectorio("no se puede leer la lista de revocados " + ruta);
		}
	}
	
	/**
	 * @return NIF del titular: el SERIALNUMBER del sujeto.
	 */
	public String getNIF() throws ExcepcionPoliticaPKI {
		
		String sujeto = certificado.getSubjectX500Principal().getName(X500Principal.RFC2253, Map.of("2.5.4.5", "SERIALNUMBER"));
		Matcher nif = Pattern.compile("SERIALNUMBER=([^,+]+)").matcher(sujeto);
		if (! nif.find())
			throw new ExcepcionPoliticaPKI("el certificado no contiene el NIF del titular");
		return nif.group(1);
	}
	
	/**
	 * @return Certificado codificado en DER.
	 */
	public byte[] toDER() throws ExcepcionCertificado {
		
		try {
			return certificado.getEncoded();
		} catch (CertificateException e) {
			throw new ExcepcionCertificado(e.toString());
		}
	}
}
