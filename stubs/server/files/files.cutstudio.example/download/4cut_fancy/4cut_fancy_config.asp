<?xml version="1.0" encoding="utf-8"?>
<config>
  <fancy_product_list>
    <fancy_download>
      <version>1</version>
    </fancy_download>
    <product>
      <book_type>U</book_type>
      <book_group>4cut</book_group>
      <book_size>U5x7</book_size>
      <version>1</version>
      <size>0.1</size>
      <name>인생네컷 기본</name>
      <book_content>fancy_1</book_content>
      <origin_price>5000</origin_price>
      <sale_price>4000</sale_price>
      <need_img>4</need_img>
      <item type="design" xml="fancy_1.xml" thumb="fancy_1.png"/>
    </product>
  </fancy_product_list>
</config>
