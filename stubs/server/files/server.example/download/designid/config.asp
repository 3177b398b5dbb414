<?xml version="1.0" encoding="UTF-8"?>
<designid>
  <page_list><page size="did3x4" count="1"/></page_list>
  <fancy_product_list>
    <product>
      <book_type>designid</book_type><book_group>1</book_group><book_size>did3x4</book_size><version>1</version><size>1</size>
      <name>Basic</name><book_content>designid_basic</book_content><origin_price>5000</origin_price><sale_price>4000</sale_price><need_img>1</need_img>
      <delegate_img><img book_size="did3x4" url="https://app100.photobook.example/download/designid/preview/basic.jpg"/></delegate_img>
      <item type="page" page_info="1" background_xml="designid_bg.xml" layout_xml="designid_layout.xml" deco_xml="" thumb="basic.jpg"/>
    </product>
  </fancy_product_list>
</designid>
