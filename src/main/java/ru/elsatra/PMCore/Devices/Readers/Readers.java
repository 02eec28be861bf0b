package ru.elsatra.PMCore.Devices.Readers;

// the ordinal is sent to the server as device_model_id
public enum Readers {
    AudioCombo,
    ICR_K2,
    Vi218,
    FeitianPos600
}
