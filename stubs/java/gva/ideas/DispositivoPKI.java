/* Suplente de la biblioteca de firma gva.ideas (no disponible) y de la tarjeta inteligente:
 * la tarjeta es un almacén PKCS#12 (propiedad "minotor.tarjeta", por defecto stubs/tarjeta.p12)
 * cuya contraseña es el PIN. */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionDispositivoPKI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class DispositivoPKI {

	private PrivateKey clavePrivada;
	private Certificado certificado;
	
	/**
	 * Abre la tarjeta con su PIN.
	 * @param pin - Clave de la tarjeta.
	 */
	public DispositivoPKI(String pin) throws ExcepcionDispositivoPKI {
		
		String ruta = System.getProperty("minotor.tarjeta", "stubs/tarjeta.p12");
		try (InputStream entrada = new FileInputStream(ruta)) {
			KeyStore almacen = KeyStore.getInstance("PKCS12");
			almacen.load(entrada, pin.toCharArray());
			String alias = almacen.aliases().nextElement();
			clavePrivada = (PrivateKey) almacen.getKey(alias, pin.toCharArray());
			certificado  = new Certificado((X509Certificate) almacen.getCertificate(alias));
		} catch (IOException | GeneralSecurityException e) {
			throw new ExcepcionDispositivoPKI("PIN incorrecto o tarjeta no disponible (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * @return Certificado de la tarjeta.
	 */
	public Certificado getCert() throws ExcepcionDispositivoPKI {
		
		if (clavePrivada == null)
			throw new ExcepcionDispositivoPKI("la tarjeta está cerrada");
		return certificado;
	}
	
	/**
	 * Clave privada de la tarjeta, nula tras cerrarla.
	 */
	PrivateKey getClavePrivada() {
		
		return clavePrivada;
	}
	
	/**
	 * Cierra el acceso a la tarjeta.
	 */
	public void cerrar() {
		
		clavePrivada = null;
	}
}
