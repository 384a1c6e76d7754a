// Stand-in for the host's licence change event, posted on the event bus when the licence changes.
package com.telralix.nexus.licensing.ext;

public class LicenseChangedEvent
{
}
