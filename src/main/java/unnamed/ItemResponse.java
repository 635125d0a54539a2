package unnamed;

public final class ItemResponse extends ChangeItem
{
    /* logger */
    private static final Log LOGGER = Log.getInstance();

    // key 1051678 holds the result code, key 1051679 the embedded item

    public ItemResponse(Result result)
    {
        super();
        setType(8);
        put(1051678,new Integer(result.getCode()));
    }

    public ItemResponse(Result result, ChangeItem embeddedItem)
    {
        super();
        setType(8);
        put(1051678,new Integer(result.getCode()));
        put(1051679,embeddedItem);
    }

    public ItemResponse(IntObjectMap implementor)
    {
        super(implementor);
    }

    public final void setChange(ChangeItem other)
    {
        setItemId(other.getItemId());
        setParentId(other.getParentId());
        if(other.hasTag())
            setTag(other.getTag());
        setFlags(other.getFlags());

        setAttributes(other.getAttributes());
    }

    public final Result getResult()
    {
        return new Result(getInt(1051678, Result.NONE.getCode()));
    }

    public final ChangeItem getChangeItem()
    {
        return new ChangeItem((IntObjectMap)get(1051679));
    }

    public final boolean validate(ShortHolder equipment_status)
    {
         // do the baseclass stuff
        if(!super.validate(equipment_status))
            return false;

       if(!(get(1051678) instanceof Integer))
       {
           Log.warn("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
           return false;
       }

       return true;
    }
}
