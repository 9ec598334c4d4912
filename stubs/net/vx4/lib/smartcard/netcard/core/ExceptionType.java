/*
 * Stand-in for the card's .NET service client library, which no registry serves: the unchecked
 * exception a service call throws when the card answers with a card-side exception (a namespace
 * id and an exception id, see Marshal) or gives no usable answer.
 */
package net.vx4.lib.smartcard.netcard.core;

public class ExceptionType extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ExceptionType(String message)
	{
		super(message);
	}
}
