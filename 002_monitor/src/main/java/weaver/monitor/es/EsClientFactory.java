/*
 * Builds Elasticsearch RestHighLevelClient instances for one address list, port and account in
 * four ways: plain HTTP, HTTP with basic authentication, and HTTPS that accepts either a bundled
 * CA certificate or a bundled PKCS#12 store. Each way turns the comma-separated ES_IP into hosts
 * through initHosts and applies the same timeouts and connection-pool limits before wrapping the
 * low-level builder. The two HTTPS ways also send basic credentials and accept any host name. On
 * any failure they log it and return null, while the HTTP ways let exceptions propagate.
 */
package weaver.monitor.es;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.log.Logger;

/**
 *
 * @功能: ES客户端工厂. <br/>
 */
public class EsClientFactory {

	private Logger log = Logger.getLogger(this.getClass());
	private static final String HOST_SCHEME_HTTP = "http";

	private static final String HOST_SCHEME_HTTPS = "https";

	private String userName;
	private String password;
	/**
	 * A comma-separated list of hosts. Each entry becomes its own HttpHost sharing ES_PORT, and
	 * entries are used as written, with no trimming.
	 */
	private String ES_IP;
	private int ES_PORT;

	/**
	 * Only stores the settings; no connection is opened until one of the conn methods runs.
	 */
	public EsClientFactory(String ES_IP, int ES_PORT, String userName, String password) {
		this.userName = userName;
		this.password = password;
		this.ES_IP = ES_IP;
		this.ES_PORT = ES_PORT;

	}


	/**最大连接数 */
	private int maxConnTotal = 100;
	/**最大路由连接数*/
	private int maxConnPerRoute = 20;
	/**连接超时时间*/
	private int connectTimeout= 5000;
	/**读写超时时间 */
	private int socketTimeout = 30000;
	/**从连接池获取连接的timeout */
	private int connectRequestTimeout = 20000;




	/**
	 * 不带访问权限的连接方式
	 * @return
	 */
	public RestHighLevelClient connEsClusterByHttpNoCredentials() {

		HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTP);
		// The timeouts are in milliseconds: 5000 to connect, 30000 of socket inactivity, and 20000
		// to obtain a connection from the client's own pool.
		return new RestHighLevelClient(RestClient.builder(hostArray).setRequestConfigCallback(
				requestConfigBuilder -> {
					//配置请求超时时间参数
					requestConfigBuilder.setConnectTimeout(connectTimeout);
					requestConfigBuilder.setSocketTimeout(socketTimeout);
					requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
					return requestConfigBuilder;
				}
		).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
			@Override
			public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
				//配置链接池参数
				httpClientBuilder.setMaxConnTotal(maxConnTotal);
				// Each host is its own route. With three hosts at most 3 × 20 = 60 connections can
				// open, below the total of 100, and the total only limits first from six hosts on
				// (6 × 20 = 120).
				httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
				return httpClientBuilder;
			}
		}));

	}

	/**
	 * 带有验证功能的连接
	 * @return
	 */
	public RestHighLevelClient connEsClusterByHttpWithCredentials() {

		HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTP);

		final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers this user name and password to every host and realm the client
		// contacts.
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));

		return new RestHighLevelClient(RestClient.builder(hostArray).setRequestConfigCallback(
				requestConfigBuilder -> {
					//配置请求超时时间参数
					requestConfigBuilder.setConnectTimeout(connectTimeout);
					requestConfigBuilder.setSocketTimeout(socketTimeout);
					requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
					return requestConfigBuilder;
				}
		).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
			@Override
			public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
				//配置链接池参数
				httpClientBuilder.setMaxConnTotal(maxConnTotal);
				httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
				// With auth caching disabled, requests go out without credentials and are resent
				// with the basic header only after the server answers 401.
				httpClientBuilder.disableAuthCaching();
				return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}));
	}

	/**
	 * 使用封装好ca证书连接ES
	 * 证书文件为类路径下的/certs/ca/ca.crt
	 * @return
	 */
	public RestHighLevelClient connEsClusterByHttpsWithPem() {

	    HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTPS);
		try {
			//加载ES证书
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate trustedCa;
			// If /certs/ca/ca.crt is not on the classpath the stream is null and parsing fails.
			// The catch below logs the failure and the method returns null.
			try (InputStream inputStream = this.getClass().getResourceAsStream("/certs/ca/ca.crt")) {
				trustedCa = factory.generateCertificate(inputStream);
			}
			KeyStore trustStore = KeyStore.getInstance("pkcs12");
			// Loading with null creates an empty in-memory store, which then holds only the
			// bundled CA under the alias ca. Server certificates are accepted only if they chain
			// to that CA.
			trustStore.load(null, null);
			trustStore.setCertificateEntry("ca", trustedCa);
			// The store replaces the JDK's default CA set rather than adding to it, and a null
			// trust strategy keeps the normal chain check.
			final SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
			final SSLContext sslContext = sslBuilder.build();

			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));

			RestClientBuilder builder =  RestClient.builder(hostArray).setRequestConfigCallback(
					requestConfigBuilder -> {
						//配置请求超时时间参数
						requestConfigBuilder.setConnectTimeout(connectTimeout);
						requestConfigBuilder.setSocketTimeout(socketTimeout);
						requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
						return requestConfigBuilder;
					}
			).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
				@Override
				public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
					//配置链接池参数
					httpClientBuilder.setMaxConnTotal(maxConnTotal);
					httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
					return httpClientBuilder.setSSLContext(sslContext)
							.setSSLHostnameVerifier(new MyVerifyHostname())
							.setDefaultCredentialsProvider(credentialsProvider);
				}
			});

			return new RestHighLevelClient(builder);

		} catch (Throwable t) {
	    	// Any failure, from a missing certificate to a bad keystore, ends here, so callers
	    	// must check for a null result.
	    	log.error("初始化elasticsearch客户端异常",t);
			return null;
		}
	}

	/**
	 * 使用pkcs12证书连接ES
	 * 证书文件为类路径下的elastic-certificates.p12
	 * @return
	 */
	public RestHighLevelClient connEsClusterByHttpsWithPkcs12() {


		HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTPS);

		try {

			KeyStore trustStore = KeyStore.getInstance("pkcs12");
			try (InputStream inputStream = this.getClass().getResourceAsStream("/elastic-certificates.p12")) {
				// The same file and the same password serve as both trust store and key store. Its
				// CA entries decide which servers are accepted, and its private key is presented
				// as the client certificate. The Elasticsearch account password doubles as the
				// store password.
				trustStore.load(inputStream, password.toCharArray());
			}

			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try (InputStream inputStream = this.getClass().getResourceAsStream("/elastic-certificates.p12")) {
				keyStore.load(inputStream, password.toCharArray());
			}

			// loadKeyMaterial uses the password again as the private-key password, so the store
			// and the key must share it.
			final SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null).loadKeyMaterial(keyStore, password.toCharArray());
			final SSLContext sslContext = sslBuilder.build();

			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));

			RestClientBuilder builder =  RestClient.builder(hostArray).setRequestConfigCallback(
					requestConfigBuilder -> {
						//配置请求超时时间参数
						requestConfigBuilder.setConnectTimeout(connectTimeout);
						requestConfigBuilder.setSocketTimeout(socketTimeout);
						requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
						return requestConfigBuilder;
					}
			).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
				@Override
				public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
					//配置链接池参数
					httpClientBuilder.setMaxConnTotal(maxConnTotal);
					httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
					return httpClientBuilder.setSSLContext(sslContext)
                            .setSSLHostnameVerifier(new MyVerifyHostname())
                            .setDefaultCredentialsProvider(credentialsProvider);
				}
			});

			return new RestHighLevelClient(builder);

		} catch (Throwable t) {
	    	log.error("初始化elasticsearch客户端异常",t);
			return null;
		}

	}



	// accepts every host name
	class MyVerifyHostname implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
        	return true;
        }

    }

	/**
	 * 初始化
	 */
	private HttpHost[] initHosts(String scheme){
		// A blank scheme falls back to http. Any other scheme than http or https, or an empty
		// ES_IP, yields null instead of an array, and the callers pass that null to
		// RestClient.builder without a check.
		if(StringUtils.isBlank(scheme)){
			scheme = HOST_SCHEME_HTTP;
		}
		if(!HOST_SCHEME_HTTP.equals(scheme) && !HOST_SCHEME_HTTPS.equals(scheme)){
			return null;
		}
		if(StringUtils.isEmpty(ES_IP)){
		    return null;
        }
		List<HttpHost> hostList = new ArrayList<>();
		String[] ipArray = ES_IP.split(",");
	    for(String ip : ipArray){
	    	HttpHost httpHost = new HttpHost(ip, ES_PORT, scheme);
	    	hostList.add(httpHost);
		}
		HttpHost[] hostArray = hostList.toArray(new HttpHost[hostList.size()]);
		return hostArray;
	}


}
