/*
 * Forwards to the wrapped collector only scan results, cast to AndroidAdvertisement, whose name is
 * neither null nor empty, and drops unnamed ones.
 */
package com.galnolor.esiotkit.ble.client

import com.juul.kable.AndroidAdvertisement

import kotlinx.coroutines.flow.FlowCollector

/**
 * @FileDescription: 扫描结果过滤器
 */
class NamedAdvertisementFilter<T>(private val collector: FlowCollector<T>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val scanResult = value as AndroidAdvertisement
        if (!scanResult.name.isNullOrEmpty())
            collector.emit(value)
    }
}
