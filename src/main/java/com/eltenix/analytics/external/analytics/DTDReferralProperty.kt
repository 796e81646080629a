/*
 * Names the referral parameters the SDK can pass on.
 */
package com.eltenix.analytics.external.analytics

/**
 * The utm keys of a referrer. Campaign is sent as the referral's name.
 */
enum class DTDReferralProperty {
    Source,
    Campaign,
    Content,
    Medium,
    Term
}
