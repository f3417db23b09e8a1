/*
 * Turns one PrepaidService into the display model for a row in the prepaid services list.
 * createViewModel asks the injected PrepaymentStatusFinder for the service's status. It then
 * derives the icon, title, subtitle, footer and alert from the service type and that status.
 * Localized text comes from the StringLocalizer and the expiry date is formatted by the
 * DateFormatter, so tests can pass substitutes for all three.
 */
package com.bravara.prepayment.screens.prepaidservices.item.vm

import com.bravara.prepayment.common.date.DateFormatter
import com.bravara.prepayment.common.date.DateFormatterImpl
import com.bravara.prepayment.common.resources.StringLocalizer
import com.bravara.prepayment.common.resources.StringLocalizerImpl
import com.bravara.prepayment.models.PrepaidService
import com.bravara.prepayment.screens.expirationbanner.prepaymentstatus.PrepaymentStatus
import com.bravara.prepayment.screens.expirationbanner.prepaymentstatus.PrepaymentStatusFinder
import com.bravara.prepayment.screens.expirationbanner.prepaymentstatus.PrepaymentStatusFinderImpl
import com.telvilix.R

class PrepaidServiceItemVMFactoryImpl(
  private val localizer: StringLocalizer = StringLocalizerImpl(),
  private val dateFormatter: DateFormatter = DateFormatterImpl.dateFormatter(),
  private val prepaymentStatusFinder: PrepaymentStatusFinder = PrepaymentStatusFinderImpl(),
): PrepaidServiceItemVMFactory {
  
  /**
   * The type drives the icon, title and subtitle, and the active flag plus status drive the footer
   * and alert, e.g. an active SIM that is nearly expired gets ic_cellular, the communications
   * title, a "prepaid until" footer and an orange "expires soon" badge.
   */
  override fun createViewModel(prepaidService: PrepaidService): PrepaidServiceItemVM {
    // A date the formatter cannot render becomes an empty string, so the footer texts below still
    // get an argument.
    val expirationDate = dateFormatter.stringFromDate(prepaidService.expirationDate).orEmpty()
    val status = prepaymentStatusFinder.findPrepaymentStatus(prepaidService)
    
    // This is a type check, so every NearlyExpired instance counts, while Expired is compared by
    // equality.
    val isNearlyExpired = status is PrepaymentStatus.NearlyExpired
    val isExpired = status == PrepaymentStatus.Expired
    
    val isActive = prepaidService.isActive
    val typeValue = prepaidService.type.value
    val icon = when (prepaidService.type) {
      PrepaidService.Type.SIM ->
        R.drawable.ic_cellular
      PrepaidService.Type.IoT ->
        R.drawable.ic_iot
      is PrepaidService.Type.Other ->
        R.drawable.ic_service
    }
    
    val type = when (prepaidService.type) {
      PrepaidService.Type.SIM ->
        localizer.localizeString(R.string.prepaid_service_type_communications)
      PrepaidService.Type.IoT ->
        localizer.localizeString(R.string.prepaid_service_type_iot)
      is PrepaidService.Type.Other ->
        localizer.localizeString(R.string.prepaid_service_type_other, (prepaidService.type as PrepaidService.Type.Other).value)
    }
    
    val typeDescription = when (prepaidService.type) {
      PrepaidService.Type.SIM ->
        localizer.localizeString(R.string.prepaid_service_type_communications_subtitle)
      PrepaidService.Type.IoT ->
        localizer.localizeString(R.string.prepaid_service_type_iot_subtitle)
      is PrepaidService.Type.Other ->
        null
    }
    
    val footerDescription = when {
      // Inactivity is checked first, so an inactive service shows how many months it was prepaid
      // for even when its status is Expired.
      !isActive -> localizer.localizeString(R.string.prepaid_service_prepaid_for_x_months, prepaidService.prepaidMonths)
      isExpired -> localizer.localizeString(R.string.prepaid_service_expired_on, expirationDate)
      else -> localizer.localizeString(R.string.prepaid_service_prepaid_until, expirationDate)
    }
    
    val alert = when {
      // Inactive services never show an alert, whatever their status.
      !isActive -> null
      isExpired -> localizer.localizeString(R.string.expired)
      isNearlyExpired -> localizer.localizeString(R.string.expires_soon)
      else -> null
    }
    
    // This follows the same branch order as the alert, so a badge text and its background are
    // either both set or both null.
    val alertBackground = when {
      !isActive -> null
      isExpired -> R.drawable.bg_red_roundrect
      isNearlyExpired -> R.drawable.bg_orange_roundrect
      else -> null
    }
    
    return PrepaidServiceItemVM(
      typeValue,
      icon,
      type,
      typeDescription,
      footerDescription,
      alert,
      alertBackground,
      isActive,
    )
  }
}
