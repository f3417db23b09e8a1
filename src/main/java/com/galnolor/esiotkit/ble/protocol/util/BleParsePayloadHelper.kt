/*
 * Reads parameters from a received payload laid out as an optional response-code byte followed by
 * entries of index byte, length, then content. The length takes one or two bytes, and
 * getIndexLength guesses which by checking whether a one-byte reading lands on the next index.
 * getStartIndex walks the entries from the front to find an index, and the public getters then
 * read content relative to that position. Lookups that miss or run out of bounds return 0 or an
 * empty array; only getResponseCode throws.
 */
package com.galnolor.esiotkit.ble.protocol.util

import com.galnolor.esiotkit.ble.utils.byteToInt
import com.galnolor.esiotkit.ble.utils.bytesToShortLittleEndianCoding

/**
 * 负责解析Payload包中的参数
 */
class BleParsePayloadHelper(var sourceBytes: ByteArray) {
    companion object {
        private const val TAG = "BleParsePayloadHelper"
    }

    /**
     * 取出第零位的响应码，sourceBytes为空时抛出异常
     */
    fun getResponseCode() =
        if (sourceBytes.isNotEmpty()) sourceBytes[0].byteToInt() else throw IllegalStateException(
            "$TAG getResponseCode sourceBytes illegal"
        )

    /**
     * 根据index取出单字节参数，找不到或越界时返回0
     */
    fun getByteParam(index: Byte): Byte {
        // Returns the first content byte, two past the index, which assumes a one-byte length.
        // Example: in [0x00, 0xa1, 0x01, 0x05], index 0xa1 sits at 1, so this returns 0x05.
        val startIndex = getStartIndex(index)
        if (startIndex == -1) return 0x00
        val param = startIndex + 2
        return if (param < sourceBytes.size) sourceBytes[param] else 0x00
    }

    /**
     * 根据index匹配参数
     */
    fun getBytesParam(index: Byte): ByteArray {
        val startIndex = getStartIndex(index)
        if (startIndex == -1) return ByteArray(0)

        // 参数长度所在的位置
        val paramLength = startIndex + 1
        // At least one length byte must follow the index.
        if (paramLength >= sourceBytes.size) return ByteArray(0)
        // lengthFlag的值为1时，长度占一个byte，默认占一个byte，当返回2时占2个byte
        val lengthFlag = getIndexLength(index, paramLength, sourceBytes)
        val length = if (lengthFlag == 1) {
            // 参数（数字、字节）内容的长度
            sourceBytes[paramLength].byteToInt()
        } else {
            // 存放参数长度的byte数组
            val lengthBytes = ByteArray(2)
            // getIndexLength returns 2 only when a byte exists beyond paramLength + 1 + the first
            // length byte, so both length bytes are in range here.
            sourceBytes.copyInto(lengthBytes, 0, paramLength, paramLength + 2)
            // 参数（大数字）内容的长度
            lengthBytes.bytesToShortLittleEndianCoding()
        }
        // Content starts after the index byte and the one or two length bytes.
        val start = paramLength + lengthFlag
        // start是否越界
        if (start >= sourceBytes.size) return ByteArray(0)
        val end = start + length
        // end是否越界
        if (end > sourceBytes.size) return ByteArray(0)
        // A zero-length entry at the very end of the array is still rejected by the start check
        // above.
        val result = ByteArray(length)
        sourceBytes.copyInto(result, 0, start, end)
        return result
    }

    /**
     * 返回元数据中index匹配的起始位置
     */
    private fun getStartIndex(index: Byte): Int {
        if (sourceBytes.isEmpty()) {
            return -1
        }
        // When the first byte is 0xa1, the default first index from BlePayloadMaker, there is no
        // response-code prefix; otherwise byte 0 is skipped as the response code.
        val startFlag = if (sourceBytes.first() == 0xa1.toByte()) 0 else 1
        var i = startFlag
        while (i < sourceBytes.size) {
            // Only positions reached by stepping over whole entries are compared, so a content
            // byte equal to index is never taken as a match.
            if (sourceBytes[i] == index) { // 目标参数
                return i
            }
            val lengthStart = i + 1
            if (lengthStart >= sourceBytes.size) {
                return -1
            }
            val lengthFlag = getIndexLength(sourceBytes[i], lengthStart, sourceBytes)
            // Stops when the length bytes would reach or pass the end of the array.
            if (lengthStart + lengthFlag >= sourceBytes.size) {
                return -1
            }
            val length = if (lengthFlag == 1) {
                sourceBytes[lengthStart].byteToInt()
            } else {
                val lengthBytes = ByteArray(2)
                sourceBytes.copyInto(lengthBytes, 0, lengthStart, i + 3)
                lengthBytes.bytesToShortLittleEndianCoding()
            }
            // 跳过index本身的一个byte、长度标志的一个或两个byte以及参数内容
            i += 1 + lengthFlag + length
        }
        return -1
    }

    /**
     * 判断参数长度标志占一个还是两个byte。
     * 先按一个byte的长度读取，startIndex + 1 + length 即参数之后的位置：
     * -->如果该位置等于或超过byte数组长度，长度标志占一个byte；
     * -->如果该位置的byte正好是index + 1，长度标志占一个byte；
     * -->否则长度标志占两个byte。
     */
    private fun getIndexLength(
        index: Byte, startIndex: Int, sourceBytes: ByteArray
    ): Int {
        // Example: at startIndex 1 the byte 0x2C gives totalLength 46. If byte 46 is not index +
        // 1, the length is read as two bytes instead.
        val length = sourceBytes[startIndex].byteToInt()
        val totalLength = startIndex + 1 + length

        return if (totalLength == sourceBytes.size) 1 else if (totalLength > sourceBytes.size) {
            1
        } else {
            if (sourceBytes[totalLength].byteToInt() != index.byteToInt() + 1) 2
            else 1
        }
    }
}
