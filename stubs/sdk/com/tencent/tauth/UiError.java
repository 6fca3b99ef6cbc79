// Stand-in for the QQ open SDK's com.tencent.tauth.UiError (not available here): an error reported to IUiListener.
package com.tencent.tauth;

/**
 * Carries no code, message or detail, unlike the SDK's UiError.
 */
public class UiError {
}
