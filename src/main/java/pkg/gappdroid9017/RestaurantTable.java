/*
 * Holds one restaurant table's id, number, name and sort order.
 */
package pkg.gappdroid9017;

public class RestaurantTable 
{
	int id;
	int tableNumber;
	String name;
	int sortOrder;
	
	RestaurantTable()
	{
	}
	
	RestaurantTable(int idt, int tno, String nm, int so)
	{
		this.id = idt;
		this.tableNumber = tno;
		this.name = nm;
		this.sortOrder = so;
	}
}
