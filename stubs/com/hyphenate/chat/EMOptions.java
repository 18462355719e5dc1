// Stand-in for the Hyphenate chat SDK's EMOptions (com.hyphenate.chat); the in-process IM needs no options.
package com.hyphenate.chat;

/**
 * Empty in this stub, unlike the SDK's EMOptions, which carries settings such as the app key.
 */
public class EMOptions {
}
