<?xml version="1.0" encoding="UTF-8"?>
<elderen>
  <fenralix_product_list>
    <product>
      <book_type>elderen</book_type><book_size>8x3</book_size><name>Basic</name><size>1</size><version>1</version>
      <origin_price>15000</origin_price><sale_price>12000</sale_price><book_content>basic</book_content><need_img>3</need_img>
      <item xml="elderen_8x3.xml" thumb="elderen_8x3.jpg"/>
    </product>
  </fenralix_product_list>
</elderen>
