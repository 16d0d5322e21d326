package com.teltavel.core

import kotlinx.serialization.Serializable

/** The device as the API shows it. */
@Serializable
data class DeviceView(val device_name: String? = null)

/** A pairing's answer: the device token and the device view. */
data class Pairing(val deviceToken: String, val device: DeviceView)

/** One claimed print job: its ESC/POS bytes in base64 and the printer to send them to. */
@Serializable
data class ClaimedJob(val id: String, val payload_b64: String, val printer: Printer) {
    @Serializable
    data class Printer(val id: String, val name: String? = null, val ip: String, val port: Int = 9100) {
        /** [ip] is a USB printer id (USB:VVVV:PPPP, any case). */
        val isUsb: Boolean get() = DeviceApi.USB_PRINTER_ID.matches(ip.uppercase())

        /** [ip] is a Bluetooth address. */
        val isBluetooth: Boolean get() = DeviceApi.BLUETOOTH_ADDRESS.matches(ip)
    }
}
