/*
 * Keeps service descriptors in insertion order without duplicates; callers peek at the head with
 * getNext and take it off with remove, which matches by equals.
 */
package com.galvator.boha.usbprinterlib.wireless.managers.helpers;

import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetServiceQueue {
	
	final List<NetServiceDescriptor> array = Collections.synchronizedList(new ArrayList<NetServiceDescriptor>(8));
	
	public NetServiceQueue() {}
	
	public boolean add(NetServiceDescriptor nsd)
	{
		if(nsd == null)
			return false;
		
		//prevents duplicity in queue
		synchronized (array)
		{
			// The check and the add share the list's lock, so two threads cannot both pass the
			// check and insert equal descriptors.
			if(array.contains(nsd))
				return false;
			
			return array.add(nsd);
		}
	}
	
	public boolean remove(NetServiceDescriptor nsd)
	{
		if(nsd == null)
			return false;

		return array.remove(nsd);
	}
	
	public NetServiceDescriptor getNext()
	{
		// Only peeks at the head; the same descriptor comes back until remove is called.
		return (array.isEmpty()) ? null : array.get(0);
	}
	
	public boolean isResolving()
	{
		// A synchronized list still has to be locked by hand while it is iterated.
		synchronized (array)
		{
			for (NetServiceDescriptor service : array)
			{
				if(service.getIsResolving())
					return true;
			}
		}
		
		return false;
	}
	
	public void clear()
	{
		array.clear();
	}
	
}
