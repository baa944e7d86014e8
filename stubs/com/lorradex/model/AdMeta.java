// Stand-in for the ad SDK's ad description (not served by any registry here); AdTemplates only
// takes it as a parameter.
package com.lorradex.model;

public class AdMeta {
}
