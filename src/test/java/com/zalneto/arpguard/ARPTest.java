package com.zalneto.arpguard;

import static com.zalneto.arpguard.LockerServiceTest.table;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ARP lookups through `ip neighbour show`, on the stand-in ARP table of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ARPTest 
{
	@Test
	public void lookups_read_macs_ips_and_the_static_flag() throws IOException
	{
		table("127.0.0.9 dev wlan0  FAILED",
			"127.0.0.1 dev wlan0 lladdr 00:1d:0f:11:22:33 PERMANENT",
			"127.0.0.3 dev wlan0 lladdr 00:1d:0f:11:22:33 REACHABLE");
		
		assertEquals("00:1d:0f:11:22:33", ARP.get_arp_mac("127.0.0.1"));
		assertEquals("0x6", ARP.get_arp_last_flag());
		
		// A line without lladdr is no record, and a miss keeps the last flag.
		assertEquals("", ARP.get_arp_mac("127.0.0.9"));
		assertEquals("", ARP.get_arp_ip("02:00:00:00:00:09", ""));
		assertEquals("0x6", ARP.get_arp_last_flag());
		
		assertEquals("127.0.0.3", ARP.get_arp_ip("00:1d:0f:11:22:33", "127.0.0.1"));
		assertEquals("", ARP.get_arp_last_flag());
	}
}
