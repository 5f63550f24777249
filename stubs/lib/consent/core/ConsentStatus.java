package lib.consent.core;

/** Stand-in for the consent SDK's answer type: the user's answer to the ad-consent question. */
public enum ConsentStatus { PERSONAL_CONSENT, NO_CONSENT, NON_PERSONAL_CONSENT_ONLY, UNKNOWN }
