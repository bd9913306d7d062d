/*
 * SUSTITUTO (stand-in): en Java 8 esta clase era el proveedor SunJSSE, que Java 17 ya no trae con
 * este nombre. SunJSSE ya esta instalado, asi que Security.addProvider(new Provider()) en
 * EnviarEmail no agrega nada: este sustituto, con el mismo nombre "SunJSSE", conserva justo eso.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	public Provider() {
		// This stub offers no algorithms, unlike the JDK 8 class, which carried all SunJSSE
		// services.
		super("SunJSSE", "1.0", "Sustituto del proveedor SunJSSE de Java 8");
	}
}
