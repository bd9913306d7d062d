/*
 * Reads key=value command-line arguments, loads configuration from the fileConfig file, then
 * dispatches on the request value to one of three report jobs, each of which runs entirely inside
 * its constructor. A missing required argument prints usage and ends the process with exit code 1.
 */
package co.com.torviza.metrologia.main;

import co.com.torviza.metrologia.utils.FileConfigManager;

public class Main {
	public static void main(String[] args){
		if(args.length==0) {
			System.out.println("No se especifico ningun parametro.");
			mostrarAyuda();
			System.exit(1);
		}
		
		String request =readArgs(args, "request",true);
		System.out.println("REQUEST: "+request);
		if(request==null){
		      System.out.println("unexpected end");
		      System.out.println("\nDebe especificar el parametro 'request=xxx' en la linea de comandos.\n");
		      mostrarAyuda();
		      System.exit(1);
	    }
		//Ejecutar requerimientos especificados 
		ejecutarRequerimiento(args);
    }
	
	public static void mostrarAyuda(){
		System.out.println("SERVICIOS EN FENIX");
	    System.out.println("Utilice:");
	    System.out.println("java -jar serviciosMetrologia.jar request=xxxx fileConfig=xxxx");
	}


	/**
	 * Returns the text after the first argument that starts with prefix, skipping one extra
	 * character for the separator. For example, "request=Indicador1" with prefix "request" (length
	 * 7) gives substring(8), which is "Indicador1". Matching uses startsWith, so the first
	 * argument beginning with the prefix wins. A required argument that is absent exits the JVM
	 * instead of returning null.
	 */
	public static  String readArgs(String[] args,String prefix,boolean obligatorio) {
	   String retorno = null;

	   for(int i=0;i<args.length;i++) {
	      if(args[i].startsWith(prefix)) {
	          retorno = args[i].substring(prefix.length()+1,args[i].length());
	          break;
	      }
	   }

	   if(obligatorio && retorno==null) {
		  System.out.println("\nDebe especificar el parametro '"+prefix+"' en la linea de comandos.\n");
	      mostrarAyuda();
	      System.exit(1);
	   }

	   return retorno;
	}
	
	public static void ejecutarRequerimiento(String[] args){
		//Run the request...
		String request =readArgs(args, "request",true);
		String file =readArgs(args, "fileConfig",true);
		
		//inicializamos la configuracion
		procesarFileConfig(file);
		// Matching is exact and case-sensitive; an unrecognized request runs nothing after the
		// configuration has been loaded.
		if(request.equals("verificarCalibraciones")){
			new VerificarCalibraciones(args);
		}else if(request.equals("Recordatorios")){
			new Recordatorios10Dias(args);
		} else if(request.equals("Indicador1")){
			new CalculoIndicador1();
		}
	}
	
	public static void procesarFileConfig(String file){
		System.out.println("INICIALIZANDO FILECONFIG.");
		
		FileConfigManager.inicializar(file);
	}
	
	public static String readArgs2(String[] args,String prefix) {
	   String retorno = null;

	   for(int i=0;i<args.length;i++) {
	      if(args[i].startsWith(prefix)) {
	          // Unlike readArgs, the separator is kept: "fileConfig=a.cfg" yields "=a.cfg".
	          retorno = args[i].substring(prefix.length(),args[i].length());
	          break;
	      }
	   }
	   return retorno;
	}
	
}
