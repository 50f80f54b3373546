/*
 * Prints the fixed version string "1.6.6" to standard output and does nothing else.
 */
package air.com.amertaindahotsuka.gosweatgoion;

public class GetVersionCode
{
	public static void main(String[] args)
	{
		System.out.println("1.6.6");
	}
}
