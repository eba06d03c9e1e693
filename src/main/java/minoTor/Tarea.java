package minoTor;

import common.Actividad;
import common.Control;
import common.Funciones;

import gva.ideas.DatoPKI;
import gva.ideas.DispositivoPKI;
import gva.ideas.SelloTiempo;
import gva.ideas.Utilidades;
import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDatoPKI;
import gva.ideas.excepciones.ExcepcionDirectorio;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionPKI;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Tarea de firma con tarjeta.
 * - Deshabilita determinados componentes visuales
 * que participan en el proceso. 
 * - Determina el número de documentos que componen el proyecto. 
 * - Obtiene el directorio donde se almacena los documentos e invoca al 
 * método "firmarTarjeta(...)" con la firma el conjunto de documentos del proyecto.
 * - Si existe algún error muestra el mensaje comunicándolo.
 * - Finaliza habilitando determinados componentes visuales 
 * que han participado en el proceso.
 * 
 */
class Tarea extends Actividad{

	private MinoTor ventana;
	private String clave;
	private File[] documento;
	private JProgressBar barra;
	/**
	 * Matches any name that ends in a dot followed by the localized extension; the leading ".*"
	 * lets the whole name match.
	 */
	private String _EXTENSION_ZIP = ".*\\." + leng("_extension") + "$";
	/**
	 * Describes the names written by procesoFirmaTarjeta: document + "." + NIF + ".frm", ".cer" or
	 * ".tst". The middle part is an optional lowercase letter, digits and an optional lowercase
	 * letter, as in "acta.pdf.x1234y.tst". firmarTarjeta skips names accepted by this pattern, so
	 * these outputs are not signed as documents.
	 */
	private String _ARCHIVOS_DERIVADOS_DE_LA_FIRMA = "\\.[a-z]?[0-9]+[a-z]?\\.(frm$|cer$|tst$)";
	
	/**
	 * Constructor de clase.
	 * Inicializa el uso y valores de los componentes visuales.
	 * @param _ventana - Contiene la referencia al componente de donde se ejecuta la Tarea.
	 */
	public Tarea(MinoTor _ventana) {
		
		ventana    = _ventana;
		// The selection and the PIN are read here, on the event thread, before start(). Later
		// edits in the window do not affect a running task.
		documento  = Funciones.StringToFileArray(ventana.jTextFieldDocumento.getText());
		barra      = ventana.jProgressBar;
		// The PIN is kept as a String and reused for every document of the run.
		clave      = new String(ventana.jPasswordClave.getPassword());

		/* LOG */
		log.info(leng("_tarea_iniciada_correctamente"));
	}
	
	/**
	 * Creación de la tarea planificada en ventana(MinoTor.java).
	 */
	public void run() {
		
		// Inputs are disabled first, so another click cannot start a second Tarea while this one
		// works.
		habilitarComponentesDeVentana(false);
		
		/* Prepara la barra de progreso. */
		barra.setMinimum(0);
		// The maximum is the number of selected files, but firmarTarjeta advances once per entry
		// of the working directory, and there can be more entries after unzipping. JProgressBar
		// clamps any value above the maximum.
		barra.setMaximum(documento.length);
		barra.setValue(0);
		
		/* Directorio de trabajo. */
		String directorio        = documento[0].getParent();
		// The caller only starts a task when the selection text is non-empty, so documento[0]
		// exists. All files are copied into a new folder inside the first file's parent folder.
		// Results are later copied back to that parent, even for files chosen from other folders.
		String directorioTrabajo = Funciones.crear_directorio(directorio, Funciones.aleatorio_milisegundos());
		Funciones.copiar_ficheros_a_directorio(documento, directorioTrabajo);
		
		/* Descomprimiendo los ficheros comprimidos. */
		Funciones.descomprimir_todos_los_comprimidos_del_directorio(directorioTrabajo, _EXTENSION_ZIP);
		// Archives are deleted after extraction so that they are not signed as documents
		// themselves.
		Funciones.eliminar_archivos_por_extension(directorioTrabajo, _EXTENSION_ZIP);
		
		/* Firmado todos los ficheros considerados documentos.
		 * Con la excepción de aquellos ficheros que cumplan la condición
		 * de ser los derivados del proceso de firma. */
		File directorioTemporal = new File(directorioTrabajo);
		// Signing covers everything in the working directory, including files extracted from
		// archives.
		boolean encontradoError = firmarTarjeta(directorioTemporal.listFiles());
		
		/* Compresión de las firmas y eliminación de los archivos descomprimidos. */
		Funciones.comprimir_firmas_y_eliminar_los_archivos_descomprimidos(directorioTrabajo, _ARCHIVOS_DERIVADOS_DE_LA_FIRMA);
		
		/* Se vuelven a formar los documentos eliminando la carpeta temporal. */
		Funciones.copiar_ficheros_a_directorio(new File(directorioTrabajo).listFiles(), directorio);
		// This cleanup, the control send and the report run whether or not signing failed.
		Funciones.borrar_directorio(directorioTrabajo);
		
		/* Envío de control. */
		Control.enviar();
		
		/* Barra de progreso. */
		barra.setValue(barra.getMaximum());
		/* Informe del estado de la tarea. */
		informe(encontradoError);
		
		// Inputs are re-enabled only at the end of run.
		habilitarComponentesDeVentana(true);
	}
	
	/**
	 * Firma el conjunto de documentos recibidos por referencia, con el mecanismo
	 * tarjeta.
	 * @param archivo - Conjunto de fichero para la firma, contenidos en un directorio.
	 * @return encontradoError - Devuelve un TRUE cuando ha ocurrido un error.
	 * Devuelve un FALSE cuando no han existido errores.
	 */
	private boolean firmarTarjeta(File[] archivo) {
		
		boolean encontradoError = false;
		// Every entry lives in the same working directory, so the parent of the first entry names
		// it.
		String directorio       = archivo[0].getParent();
		
		/* Firmado uno a uno todos los ficheros considerados documentos.
		 * Con la excepción de aquellos ficheros que cumplan la condición
		 * de ser los derivados del proceso de firma. */
		for(int i=0; i<archivo.length && !encontradoError; i++){
			
			// The loop condition stops at the first document whose signing fails.
			if (! Funciones.es_coincidente(archivo[i].getName(), _ARCHIVOS_DERIVADOS_DE_LA_FIRMA)) {
	
				/* Realiza el proceso de firma.		
				 * Si se han producido errores en el proceso, elimina todos los
				 * archivos generados temporalmente en el proceso,
				 * además de salir del bucle for. */
				if(procesoFirmaTarjeta(archivo[i])) {
					
					encontradoError = true;
					// A failure deletes the whole working directory, taking with it the outputs of
					// documents already signed in this run.
					Funciones.borrar_directorio(directorio);
				}

			}
			
			/* Barra de progreso. */
			barra.setValue(i+1);
		}		
		return encontradoError;
	}
	
	/**
	 * Contiene el proceso de firma con tarjeta.
	 * @param archivo - Fichero utilizado para el proceso de firma con mecanismo tarjeta.
	 * @return encontradoError - Devuelve un TRUE cuando a ocurrido un error.
	 * Devuelve un FALSE cuando no ha existido errores.
	 */
	private boolean procesoFirmaTarjeta(File archivo) {
		
		// Output names derive from this absolute path. For "/d/acta.pdf" and NIF "N", they are
		// "/d/acta.pdf.N.frm", "/d/acta.pdf.N.cer" and "/d/acta.pdf.N.tst".
		String documento = archivo.getAbsoluteFile().toString();
		
		/* Control de excepciones. */
		boolean encontradoError = false;
		
		/* Variables de proceso. */
		byte[] bytesDocumento      = null;
		DatoPKI objetoDocumento    = null;
		DispositivoPKI dispositivoFirma = null;
		byte[] bytesFirma          = null;
		String nif                 = null;
		byte[] certificado         = null;
		SelloTiempo selloDeTiempo  = null;
		
		
		/* LOG */
		log.info(archivo.getAbsoluteFile().toString() + leng("_tarea_preparada"));
		
		/**
		 * 
		 * Cargando documento y dispositivo de procesamiento.
		 * ------------------------------------------------------------------------------
		 */
		try {
			/* Convirtiendo a byte[] el documento recibido por referencia.
			 * Transformando los datos leídos a datos reconocibles por las utilidades de firma. */
			bytesDocumento  = Utilidades.cargarInformacion(documento);
			// If loading, conversion or opening the device fails, the method returns before any
			// device exists that would need closing.
			objetoDocumento = new DatoPKI(bytesDocumento);
			
			/* Instanciando el acceso al dispositivo. */
			dispositivoFirma = new DispositivoPKI(clave);
		} catch (ExcepcionUtilidades e) {
			/* Error al cargar el documento seleccionado. */
			log.error(leng("_firmador_error_11") + e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_11") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		} catch (ExcepcionDatoPKI e) {
			/* Error al transformar los datos leídos. */
			log.error(leng("_firmador_error_12") + e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_12") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		} catch (ExcepcionDispositivoPKI e) {
			/* Error al acceder al dispositivo. */
			log.error(leng("_firmador_error_13") + e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_13") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		}
		
		/* Sin documento o dispositivo no se puede continuar. */
		if (encontradoError)
			return encontradoError;
		
		/**
		 * 
		 * Obtención de datos del dispositivo.
		 * ------------------------------------------------------------------------------
		 */
		try {
			/* Comprobación del certificado. */
			if (!dispositivoFirma.getCert().esValido()){
				/* Error en la confirmación de validez del certificado. */
				log.error(leng("_firmador_error_17"));
				JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_17"), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
				// The validity and revocation checks only set the flag. The NIF and the
				// certificate are still read, and the early return below closes the device.
				encontradoError = true;
			}
			
			/* Comprobación de la revocación del certificado. */
			if (dispositivoFirma.getCert().estaRevocado()){
				/* El certificado esta revocado. */
				log.error(leng("_firmador_error_18"));
				JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_18"), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
				encontradoError = true;
			}
			
			/* Suponiendo que todo ha ido bien, obtiene el NIF y el certificado. */
			nif         = dispositivoFirma.getCert().getNIF();
			certificado = dispositivoFirma.getCert().toDER();
		} catch (ExcepcionCertificado e) {
			/* Error en la obtención del certificado. */
			log.error(leng("_firmador_error_16") + e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_16") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		} catch (ExcepcionPoliticaPKI e) {
			/* Error en la obtención de la política. */
			log.error(leng("_firmador_error_14")+ e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_14") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		} catch (ExcepcionDirectorio e) {
			/* Error en la obtención de los datos de los parámetros del dispositivo. */
			log.error(leng("_firmador_error_15")+ e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_15") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		} catch (ExcepcionDispositivoPKI e) {
			/* Error al acceder al dispositivo. */
			log.error(leng("_firmador_error_13") + e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_13") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		}
		
		
		/**
		 * 
		 * Firmando documento con el dispositivo.
		 * ------------------------------------------------------------------------------
		 */
		/* Sin un certificado válido y vigente no se puede continuar. */
		if (encontradoError) {
			// The device is closed here because this path leaves before the common close at the
			// end of the method.
			dispositivoFirma.cerrar();
			return encontradoError;
		}
		
		try {
			// From here on no step returns early. A failure only sets encontradoError, and the
			// following steps still run.
			bytesFirma = objetoDocumento.firmar(dispositivoFirma);
		} catch (ExcepcionPKI e) {
			/* Error al firmar el documento. */
			log.error(leng("_firmador_error_19")+ e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_19") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		}

		
		/**
		 * 
		 * Creando ficheros resultantes de la firma.
		 * ------------------------------------------------------------------------------
		 */
		try {
			/* Guardando el fichero que contiene la firma de los datos. */		
			Utilidades.guardarInformacion(documento + "." + nif + ".frm", bytesFirma);			
		} catch (ExcepcionUtilidades e) {	
			/* Error al guardar la firma. */
			log.error(leng("_firmador_error_20") + e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_20") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		}
		
		
		try {
			/* Guardando el fichero que contiene el certificado con el que se firmó.	 */		
			Utilidades.guardarInformacion(documento + "." + nif + ".cer", certificado);
		} catch (ExcepcionUtilidades e) {	
			/* Error al guardar el certificado. */
			log.error(leng("_firmador_error_21")+ e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_21") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		}

		
		try {
			/* Obteniendo un sello de tiempo de la firma. */
			selloDeTiempo = objetoDocumento.sellar();
			selloDeTiempo.guardar(documento + "." + nif + ".tst");			
		} catch (ExcepcionSelloTiempo e) {
			/* Error al guardar el sello de tiempo. */
			log.error(leng("_firmador_error_22")+ e.getDescripcionError());
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_firmador_error_22") + e.getDescripcionError(), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
			encontradoError = true;
		}
		
		
		/**
		 * 
		 * Cerrando el dispositivo utilizado.
		 * ------------------------------------------------------------------------------
		 */
		dispositivoFirma.cerrar();
		
		/* LOG */
		if (! encontradoError)
			log.info(archivo.getAbsoluteFile().toString() + leng("_tarea_finalizada"));

		return encontradoError;
	}
	
	/**
	 * Muestra el estado de la tarea.
	 */
	private void informe(boolean encontrado_error) {

		if (encontrado_error) {
			/* Informa que la ejecución del procesador no ha sido correcta. */
			log.error(leng("_proceso_incorrecto"));
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_proceso_incorrecto"), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
		} else {
			// The beep sounds only when every document was signed.
			Toolkit.getDefaultToolkit().beep();
			/* Informa que la ejecución del procesador ha ido correctamente. */
			log.info(leng("_proceso_correcto"));
			JOptionPane.showMessageDialog(ventana.jFrame, leng("_proceso_correcto"), leng("_titulo_mensaje_informacion"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Permite habilitar o deshabilitar elementos de la ventana.
	 * Utilizado, para evitar la manipulación de la ventana mientras
	 * se está realizando el proceso.
	 * @param valor - Si esta a TRUE los elementos de la ventana estan capacitados.
	 * Si esta a FALSE los elementos de la ventana se deshabilitan.
	 */
	private void habilitarComponentesDeVentana(boolean valor) {
		
		// The credits button is not touched and stays enabled while the task runs.
		ventana.jTextFieldDocumento.setEnabled(valor);
		ventana.jPasswordClave.setEnabled(valor);
		ventana.jButtonDocumento.setEnabled(valor);
		ventana.jButtonFirmarTarjeta.setEnabled(valor);
	}
}
