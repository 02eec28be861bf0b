/*
 * Holds the min and max strings for a package's firmware.
 */
package ru.elsatra.PMCore.Network.Rest.Models

class Firmware(
    var min: String,
    var max: String
)
