/*
 * Stand-in for the SOAP voucher service that JaxwsClient.main calls, a remote server that can't be
 * had here: a JAX-WS endpoint published with CXF, whose operation loaderVoucher answers from its
 * six arguments. Run: VoucherSoapService [address, default http://localhost:5080/ws/hello]
 */
package standin;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService
public class VoucherSoapService {

	public String loaderVoucher(String method, String code, String name, String arg3, String arg4, String arg5) {
		return method + "(" + code + ", " + name + ", " + arg3 + ", " + arg4 + ", " + arg5 + ")";
	}

	public static Endpoint publish(String address) {
		return Endpoint.publish(address, new VoucherSoapService());
	}

	public static void main(String[] args) {
		System.out.println("published " + publish(args.length > 0 ? args[0] : "http://localhost:5080/ws/hello"));
	}
}
