package androidx.databinding;

/**
 * Written by hand in the form the data-binding compiler leaves: DataBindingUtil loads this class by
 * name, and it hands every layout on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.telvitor.ble_datatrans.DataBinderMapperImpl());
  }
}
