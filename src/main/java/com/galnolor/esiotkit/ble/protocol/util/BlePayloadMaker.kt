/*
 * Builds an outgoing payload as a series of entries of index byte, length and content, with the
 * index starting at 0xa1 and rising by one per append, matching what BleParsePayloadHelper walks.
 * Bytes go into a growable buffer tracked by pointer. make returns the written bytes, AES-CBC
 * encrypted when encryption is on and BleInfoHelper holds both a vector and a key for macAddress.
 * The append methods return this so calls can be chained before make.
 */
package com.galnolor.esiotkit.ble.protocol.util

import com.galnolor.esiotkit.ble.utils.shortToBytesLittleEndianCoding
import com.galnolor.esiotkit.support.utils.AesUtil

/**
 * 生成BlePayloadData的工具类
 */
class BlePayloadMaker(
    private val encrypt: Boolean = true,
    private val macAddress: String
) {

    /**
     * Count of bytes written. payloadDataBytes copies only this many, dropping spare capacity left
     * by doubling.
     */
    private var pointer = 0
    /**
     * With pointer at 0, the first write overwrites the initial 0x64, so that value never reaches
     * the output.
     */
    private var _payloadDataBytes: ByteArray = byteArrayOf(0x64)
    val payloadDataBytes: ByteArray
        get() = _payloadDataBytes.copyOf(pointer)

    private var paramIndex: Byte = 0xa1.toByte()


    fun setParamIndex(paramIndex: Byte): BlePayloadMaker {
        this.paramIndex = paramIndex
        return this
    }

    /**
     * 往参数区添加小数据字节数组
     */
    fun appendByteArray(data: ByteArray): BlePayloadMaker {
        this.writeByte(this.paramIndex)
        // Only the low 8 bits of the size are written, so this form fits content of up to 255
        // bytes; larger content needs appendBigByteArray.
        this.writeByte(data.size.toByte())
        this.writeBytes(data)
        paramIndex++
        return this
    }

    /**
     * 往参数区添加大数据字节数组
     */
    fun appendBigByteArray(data: ByteArray): BlePayloadMaker {
        this.writeByte(this.paramIndex)

        // The two-byte length from shortToBytesLittleEndianCoding is what the parser's
        // getIndexLength has to detect.
        val lengthBytes = data.size.toShort().shortToBytesLittleEndianCoding()
        this.writeBytes(lengthBytes)
        this.writeBytes(data)
        paramIndex++
        return this
    }

    /**
     * 往参数区添加一个字节
     */
    fun appendByte(data: Byte): BlePayloadMaker {
        this.writeByte(this.paramIndex)
        // Example: appendByte(0x05) at index 0xa1 writes a1 01 05 and moves the index to 0xa2.
        this.writeByte(1)
        this.writeByte(data)
        paramIndex++
        return this
    }

    /**
     * 进行AES加密并返回最终Payload byte数组
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun make(): ByteArray {
        // If encryption is off, or either the vector or the key is empty, the plain bytes are
        // returned.
        return if (encrypt && BleInfoHelper.getVector(macAddress)
                .isNotEmpty() && BleInfoHelper.getAesKey(macAddress)
                .isNotEmpty()
        ) AesUtil.encryptCbc(
            this.payloadDataBytes, BleInfoHelper.getVector(
                macAddress
            ), BleInfoHelper.getAesKey(macAddress)
        ) else this.payloadDataBytes
    }

    private fun writeByte(dataByte: Byte) {
        // check the buffer size.
        while (this.pointer >= this._payloadDataBytes.size) {
            this.resizePayloadByteArray()
        }
        this._payloadDataBytes[this.pointer] = dataByte
        this.pointer += 1
    }

    private fun writeBytes(dataBytes: ByteArray) {
        // check the buffer size.
        while (this.pointer + dataBytes.size > this._payloadDataBytes.size) {
            this.resizePayloadByteArray()
        }
        dataBytes.copyInto(this._payloadDataBytes, this.pointer)
        this.pointer += dataBytes.size
    }

    private fun resizePayloadByteArray() {
        val bytes = ByteArray(this._payloadDataBytes.size * 2)
        this._payloadDataBytes.copyInto(bytes)
        this._payloadDataBytes = bytes
    }
}
