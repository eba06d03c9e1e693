/* Suplente de la biblioteca de firma gva.ideas (no disponible): datos a firmar.
 * Firma SHA256withRSA con la clave de la tarjeta; el sello de tiempo, en lugar del
 * servidor de sellado, es local: la hora actual y el resumen SHA-256 de los datos. */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionDatoPKI;
import gva.ideas.excepciones.ExcepcionPKI;
import gva.ideas.excepciones.ExcepcionSelloTiempo;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;

public class DatoPKI {

	private final byte[] datos;
	
	public DatoPKI(byte[] datos) throws ExcepcionDatoPKI {
		
		if (datos == null)
			throw new ExcepcionDatoPKI("no hay datos que firmar");
		this.datos = datos;
	}
	
	/**
	 * @param dispositivo - Tarjeta abierta.
	 * @return Firma de los datos.
	 */
	public byte[] firmar(DispositivoPKI dispositivo) throws ExcepcionPKI {
		
		try {
			Signature firma = Signature.getInstance("SHA256withRSA");
			firma.initSign(dispositivo.getClavePrivada());
			firma.update(datos);
			return firma.sign();
		} catch (GeneralSecurityException e) {
			throw new ExcepcionPKI(e.toString());
		}
	}
	
	/**
	 * @return Sello de tiempo de los datos.
	 */
	public SelloTiempo sellar() throws ExcepcionSelloTiempo {
		
		try {
			return new SelloTiempo(Instant.now(), MessageDigest.getInstance("SHA-256").digest(datos));
		} catch (GeneralSecurityException e) {
			throw new ExcepcionSelloTiempo(e.toString());
		}
	}
}
