/*
 * Holds what the app knows about one discovered network device, filled from one of several
 * sources: an Android NSD service record, a subnet-scan Device, or an SSDP description URL. The
 * URL constructor first derives the base URL, host and port, then parse() fetches the description
 * over one connection, keeps the raw XML in locationXML and hands it to
 * SSDPDeviceDescriptionParser, which writes into this same object. The other constructors set only
 * a few fields, so most public fields stay null unless a parser or caller fills them.
 */
package com.pelsalio.philips_remote.service.discovery.ssdp;

import android.net.nsd.NsdServiceInfo;

import com.pelsalio.philips_remote.process.ssdp.SSDPDeviceDescriptionParser;
import com.stealthcopter.networktools.subnet.Device;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SSDPDevice {

	/**
	 * Kept as "Unknown" by constructors that get no usable name, and returned by toString so lists
	 * display it.
	 */
	public String friendlyName = "Unknown";
	public String mac;
	public String deviceType;
	public String modelNumber;
	public String modelName;
	public String modelDescription;
	public String manufacturer;
	public String dialVersion;
	public String UUID;
	public String locationXML;
	public String serviceURI;
	public String baseURL;
	public String applicationURL;
	public List<CustomService> serviceList = new ArrayList<CustomService>();
	public String ipAddress;
	public String adapterTag;
	public int port;
	public boolean isLastConnectedDevice = false;
	public Map<String, List<String>> headers;

	private static final String TAG = "SSDPDevice";

	@Override
	public String toString() {
		return this.friendlyName;
	}

	public SSDPDevice(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	/**
	 * Only a non-null, non-empty name replaces the default: passing "" or null leaves friendlyName
	 * as "Unknown".
	 */
	public SSDPDevice(String ipAddress, String friendlyName, boolean isLastConnectedDevice) {
        this.ipAddress = ipAddress;
        this.isLastConnectedDevice = isLastConnectedDevice;
        if (friendlyName != null && !friendlyName.equals("")) {
            this.friendlyName = friendlyName;
        }
    }
	/**
	 * Calls getHostAddress on the service's host directly, so the service info must already carry
	 * a host.
	 */
	public SSDPDevice(NsdServiceInfo serviceInfo) {
		this.ipAddress = serviceInfo.getHost().getHostAddress();
		this.port = serviceInfo.getPort();
		this.friendlyName = serviceInfo.getServiceName();
		this.deviceType = serviceInfo.getServiceType();
		this.mac = extractMacFromServiceInfo(serviceInfo);
	}

	/**
	 * Returns the "bt" attribute's bytes decoded as UTF-8, or null when there are no attributes or
	 * no such key.
	 */
	private String extractMacFromServiceInfo(NsdServiceInfo serviceInfo) {
		Map<String, byte[]> attributes = serviceInfo.getAttributes();
		if (attributes != null && attributes.containsKey("bt")) {
			return new String(attributes.get("bt"), StandardCharsets.UTF_8);
		}
		return null;
	}

	public SSDPDevice(Device device) {
		this.ipAddress = device.ip;
		// Devices found by the subnet scan are always given port 5555.
		this.port = 5555;
		this.friendlyName = device.hostname;
	}

	public SSDPDevice (URL description) throws IOException, ParserConfigurationException, SAXException {
		if (description.getPort() == -1) {
			this.baseURL = String.format("%s://%s",description.getProtocol(),description.getHost());
		} else {
			this.baseURL = String.format(Locale.getDefault(), "%s://%s:%d",description.getProtocol(),description.getHost(),description.getPort());
		}
		this.ipAddress = description.getHost();
		// The protocol's default port when the description URL has no explicit port.
		this.port = description.getPort() == -1 ? description.getDefaultPort() : description.getPort();
		this.UUID = null;
		// serviceURI never includes the port, unlike baseURL.
		this.serviceURI = String.format("%s://%s",description.getProtocol(),description.getHost());

		// Network I/O happens inside the constructor, and I/O and XML errors propagate to the
		// caller.
		parse(description);
	}
	private void parse(URL description) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities from the device description
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
			// parser does not support these features
		}
		SSDPDeviceDescriptionParser sdp = new SSDPDeviceDescriptionParser(this);

		URLConnection connection = description.openConnection();

		this.applicationURL = connection.getHeaderField("Application-URL");
		if (this.applicationURL != null && !this.applicationURL.endsWith("/"))
			this.applicationURL += "/";

		try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
			// The "\A" delimiter makes the whole body one token, and an empty body yields "".
			try (Scanner scanner = new Scanner(stream).useDelimiter("\\A")) {
				this.locationXML = scanner.hasNext() ? scanner.next() : "";
				// Parses the stored string rather than the live stream so the raw XML stays
				// available in locationXML; getBytes uses the platform default charset.
				factory.newSAXParser().parse(new ByteArrayInputStream(this.locationXML.getBytes()), sdp);
			}
		}
		catch ( OutOfMemoryError err ) {
			err.printStackTrace();
		}

		// Header fields are read from the same connection after the body.
		this.headers = connection.getHeaderFields();
	}
}
