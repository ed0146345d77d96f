/*
 * A SAX handler that fills an SSDPDevice while a UPnP description is parsed. Each element's text
 * is collected between its start and end tags and stored by element name on the end tag. A depth
 * counter on device elements keeps embedded devices' fields from overwriting the root's. A service
 * opened directly under the root starts a CustomService, which is added to the device's service
 * list when its tag closes.
 */
package com.pelsalio.philips_remote.process.ssdp;

import com.pelsalio.philips_remote.service.discovery.ssdp.CustomService;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills an SSDPDevice from a UPnP device description (dd.xml). Only the root device's fields (and
 * the DIAL version outside it) are taken; a service's fields go to the CustomService being read.
 */
public class SSDPDeviceDescriptionParser extends DefaultHandler {
    private final SSDPDevice device;
    private final StringBuilder text = new StringBuilder();
    private CustomService currentService;
    /**
     * 0 outside any device, 1 inside the root device, and 2 or more inside an embedded device.
     */
    private int deviceDepth = 0;

    public SSDPDeviceDescriptionParser(SSDPDevice device) {
        this.device = device;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing on every start tag drops text seen before a child element, so an end tag sees
        // only the text after its last child.
        text.setLength(0);
        String name = name(localName, qName);
        if ("device".equals(name)) {
            deviceDepth++;
        } else if ("service".equals(name) && deviceDepth == 1) {
            // Services of embedded devices (depth 2 or more) start no CustomService, so their
            // fields are ignored below.
            currentService = new CustomService();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so the chunks are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        String value = text.toString().trim();
        text.setLength(0);
        if ("device".equals(name)) {
            deviceDepth--;
            return;
        }
        // While a service is open, every end tag belongs to it, and the return keeps service
        // fields from reaching the device switch.
        if (currentService != null) {
            switch (name) {
                case "serviceType": currentService.serviceType = value; break;
                case "serviceId": currentService.serviceId = value; break;
                case "SCPDURL": currentService.SCPDURL = value; break;
                case "controlURL": currentService.controlURL = value; break;
                case "eventSubURL": currentService.eventSubURL = value; break;
                case "service":
                    device.serviceList.add(currentService);
                    currentService = null;
                    break;
                default: break;
            }
            return;
        }
        // Outside the root device only URLBase and a dial_version outside every device are kept.
        // An empty URLBase leaves baseURL as it was.
        if (deviceDepth != 1) {
            if ("URLBase".equals(name) && !value.isEmpty()) {
                device.baseURL = value;
            } else if ("dial_version".equals(name) && deviceDepth == 0) {
                // root/locale/dial_version, as VestelClient reads it from dd.xml.
                device.dialVersion = value;
            }
            return;
        }
        switch (name) {
            case "friendlyName": device.friendlyName = value; break;
            case "manufacturer": device.manufacturer = value; break;
            case "modelName": device.modelName = value; break;
            case "modelNumber": device.modelNumber = value; break;
            case "modelDescription": device.modelDescription = value; break;
            case "deviceType": device.deviceType = value; break;
            case "UDN": device.UUID = value; break;
            default: break;
        }
    }

    private static String name(String localName, String qName) {
        // Uses localName when the parser supplies it and qName otherwise, then drops any prefix:
        // "ns:friendlyName" becomes "friendlyName".
        String name = (localName == null || localName.isEmpty()) ? qName : localName;
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }
}
