/*
 * Checked exception for reader failures, built from a cause, a message, both, or neither.
 */
package com.drabevex.android.rfid;

public class ReaderException extends Exception {
	public ReaderException(Exception ex){
		super(ex);
	}
	
	public ReaderException(){
		super();
	}
	
	public ReaderException(String exceptionText){
		super(exceptionText);
	}
	
	public ReaderException(String exceptionText, Throwable cause){
		super(exceptionText, cause);
	}	

}
