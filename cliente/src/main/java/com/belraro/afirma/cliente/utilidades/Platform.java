/*
 * Two public, mutable flags that any code can change; Firefox starts selected.
 */
package com.belraro.afirma.cliente.utilidades;

/**
 * Navegador cuyo almacen de certificados se usa: Firefox por defecto, o Mozilla.
 */
public class Platform {

	public static boolean firefox = true;
	public static boolean mozilla = false;
}
