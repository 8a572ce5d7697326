package com.seltara.cms.emergencyalertsystemsimulator;

// The same full screen alert; the manifest holds it in portrait
public class FullScreenActivity_Portrait extends FullScreenActivity_Landscape {
}
