package ru.elsatra.PMCore.Network.Rest.Models

/**
 * One package instruction: retry count, timeout, id, action and command.
 */
class Instruction(
    var retry:Int,
    var timeout:Int,
    var _id:String,
    var action:String,
    var command:String
)
