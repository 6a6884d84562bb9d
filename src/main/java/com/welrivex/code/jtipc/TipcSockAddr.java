package com.welrivex.code.jtipc;

/**
	The TipcSockAddr class represents a TIPC socket address.<p/>

	A TIPC socket binding encompasses 4 pieces of information:
	<dl>
		<dt>Name type</dt>		<dd>any integer 0..2,147,483,647. but this value must be the same..</dd>
		<dt>Instance</dt>			<dd>A TIPC instance addresses a specific port at the machine specified </dd>
		<dt>Network Node</dt>	<dd>A TIPC network node address is only valid on a TIPC Network (every node must have one)</dd>
		<dt>TIPC Scope</dt>		<dd>TIPC scope. For instance: TIPC Cluster</dd>
	</dl>
	TIPC_NODE_SCOPE - specify TIPC node scope for a binding.
	TIPC_CLUSTER_SCOPE - specify TIPC cluster scope for a binding.
	TIPC_ADDR_ID - TIPC address type 'id: Reference + node'.
	TIPC_ADDR_NAMESEQ - TIPC address type 'name sequence' (port name sequence).
 */
public class TipcSockAddr {

	private short		family;						// AF_TIPC constant
	private byte		addrtype;					// TIPC_ADDR_ID
	private byte		scope;						// TIPC_CLUSTER_SCOPE
  private TipcPortId	id;							// TipcPortId
	private TipcNameSeq nameseq;					// TipcNameSeq
	private TipcNamed  	name;						// name for socket

	/**
		Default Constructor.
	*/
	TipcSockAddr()
	{
		// Addresses from this constructor have a null name, so they must not be passed to the
		// client or server constructors that call getTipcNamed().getTipcName().
		id = null;
		nameseq = null;
		name = null;
	}

	/**
		Constructor for TIPC name binding only.
		@param type The TIPC Name Type.
		@param instance	The TIPC Name Instance
	*/
	TipcSockAddr(int type, int instance)
	{
		// Only the name is filled in. Family, addrtype and scope stay 0, and id and nameseq stay
		// null. The enclosing class may write the nested private fields directly.
		name = new TipcNamed();
		name.name.type = type;
		name.name.instance = instance;
	}

	/**
		Return value of AF_TIPC.
	*/
	public short getTipcNameFamily() { return family; }
	/**
		Return the address type.
	*/
	public byte getTipcNameType() { return addrtype; }
	/**
		Return the TIPC scope of the binding.
	*/
	public byte getTipcNameScope() { return scope; }

	/**
		Return the name
	*/
	public TipcNamed getTipcNamed() { return name; }

	/**
		Return the id or <code>null</code> if
		TIPC_ADDR_NAMESEQ is desired.
	*/
	public TipcPortId getTipcAddrId() { return id;	}

	/**
		Return the name sequence or <code>null</code> if
		TIPC_ADDR_ID is desired.
	*/
	public TipcNameSeq getTipcAddrNameSeq() { return nameseq; }

	/**
	 * Fields are private and have no setters, so only TipcSockAddr can assign them.
	 */
	public static class TipcName
	{
		private  int type;
		private  int instance;

		public int getInstanceType()	{	return type; }			// instance type
		public int getInstance()		{	return instance; }		// instance number
	}

	/** TIPC port identity: a port reference value and a node address. */
	public static class TipcPortId {
		/** reference value */
		int ref = 0;

		/** node address */
		int node = 0;
		TipcPortId(){}

		public int getPortRef()	{	return ref;	}

		public int getPortNode() {	return node;	}
	}

	public static class TipcNamed
	{
		/**
		 * Created eagerly, so getTipcName() never returns null for a TipcNamed. Nothing here
		 * assigns domain, so it stays 0.
		 */
		private TipcName name = new TipcName();
		private int domain;
		TipcNamed(){}

		public TipcName getTipcName(){ return name; }

		public int getDomain() { return domain; }
	}

	public static class TipcNameSeq
	{
		int type;
		int lower;
		int upper;
		/**
		 * The bounds are stored exactly as given; lower is not compared with upper.
		 */
		TipcNameSeq(int type, int lower_instance, int upper_instance)
		{
			this.type = type;
			this.lower = lower_instance;
			this.upper = upper_instance;
		}
		public int getNameType() { return type; }
		public int getNameLower() { return lower; }
		public int getNameUpper() { return upper; }
	}
}
