/*
 * Carries what one call to ICBleProtocol.addData reports: a status from the enum below and, once a
 * packet is fully assembled, its bytes.
 */
package cn.galvilio.icbleprotocol;

/**
 * One result of ICBleProtocol.addData: the assembly status and, when the packet is complete, its
 * bytes.
 */
public class ICBleProtocolPacketData {

    /**
     * Assembly status; the native codes 0 to 3 map to Error, Perfect, Imperfect and VerifyError.
     */
    public enum ICBlePacketStatus {
        ICBlePacketStatusError,
        ICBlePacketStatusPerfect,
        ICBlePacketStatusImperfect,
        ICBlePacketStatusVerifyError,
    }

    public ICBlePacketStatus status;
    public byte[] data;
}
