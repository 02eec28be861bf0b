package ru.elsatra.PMCore.Network.Rest.Models

/**
 * One package with its firmware, lock flag, status, instructions, and created and updated strings.
 */
class Packages(
    var firmware:Firmware,
    var lock:Boolean,
    var status:String,
    var _id:String,
    var instructions:Collection<Instruction>,
    var created:String,
    var updated:String
)
