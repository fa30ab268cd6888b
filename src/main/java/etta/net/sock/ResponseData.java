/*
 * Plain holder for a result code, an error code and payload bytes.
 */
package etta.net.sock;

public class ResponseData {
	public int resCode;
	public int errCode;
	public byte[] resData;
}
