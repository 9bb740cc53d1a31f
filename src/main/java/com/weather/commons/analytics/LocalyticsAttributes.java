/*
 * Picks, from a build flavor name, a strategy that may rewrite the attribute map sent with an
 * analytics event. The Google strategy returns the map unchanged; the Samsung one adds a partner
 * attribute for the launch-source event.
 */
package com.weather.commons.analytics;

import java.util.HashMap;
import java.util.Map;

final class LocalyticsAttributes {
    
    static interface FlavoredAttributesStrategy {
        Map<? extends Attribute, String> getFlavoredAttributes(Event event, Map<? extends Attribute,String> originalData);
    }
    
    static final class Factory {
        static FlavoredAttributesStrategy create(String buildFlavorName) {
            // The check is case-sensitive and tolerates null, so null or "Samsung" yields the
            // Google strategy.
            if ("samsung".equals(buildFlavorName)){
                return new SamsungAttributes();
            } else {
                return new GoogleAttributes();
            }
        }
    }
    
    static final class GoogleAttributes implements FlavoredAttributesStrategy {
        
        GoogleAttributes(){
            
        }

        @Override
        public Map<? extends Attribute, String> getFlavoredAttributes(Event event, Map<? extends Attribute, String> originalData) {
            return originalData;
        }
        
    }
    
    static final class SamsungAttributes implements FlavoredAttributesStrategy {
        
        SamsungAttributes(){
            //no state on any of this
        }

        @Override
        public Map<? extends Attribute, String> getFlavoredAttributes(Event event, Map<? extends Attribute, String> originalData) {
            
            Map<? extends Attribute,String> result;
            if (event == LocalyticsEvent.LAUNCH_SOURCE){
                // Copying leaves the caller's map untouched, and the wildcard-typed original
                // cannot accept put calls; any existing PARTNER value is overwritten.
                Map<Attribute,String> specialMap = new HashMap<>(originalData);
                specialMap.put(LocalyticsAttributeValues.AttributeValue.PARTNER, "samsung");
                result = specialMap;
            } else {
                // Other events get the same map instance back, not a copy.
                result = originalData;
            }
            return result;
        }
    }
}
