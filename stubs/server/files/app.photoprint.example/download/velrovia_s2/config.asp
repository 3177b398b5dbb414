<?xml version="1.0" encoding="UTF-8"?>
<velrovia>
  <update_version>1</update_version>
  <fenralix_product_option>
    <option book_size="A1" size_info="594x841 mm" product_count="1"/>
    <option book_size="A2" size_info="420x594 mm" product_count="1"/>
    <option book_size="A3" size_info="297x420 mm" product_count="1"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product>
      <book_type>velrovia</book_type>
      <book_group>poster</book_group>
      <book_size>A1</book_size>
      <version>1</version>
      <size>594</size>
      <name>빅프린트 심플</name>
      <book_content>w_simple</book_content>
      <origin_price>30000</origin_price>
      <sale_price>25000</sale_price>
      <need_img>1</need_img>
      <direction>width</direction>
      <item type="frame" layout_xml="big_simple_w_layout.xml" background_xml="big_simple_w_bg.xml" deco_xml="" thumb="big_simple.png"/>
    </product>
    <product>
      <book_type>velrovia</book_type>
      <book_group>poster</book_group>
      <book_size>A1</book_size>
      <version>1</version>
      <size>594</size>
      <name>빅프린트 심플</name>
      <book_content>h_simple</book_content>
      <origin_price>30000</origin_price>
      <sale_price>25000</sale_price>
      <need_img>1</need_img>
      <direction>height</direction>
      <item type="frame" layout_xml="big_simple_layout.xml" background_xml="big_simple_bg.xml" deco_xml="" thumb="big_simple.png"/>
    </product>
    <product>
      <book_type>velrovia</book_type>
      <book_group>poster</book_group>
      <book_size>A2</book_size>
      <version>1</version>
      <size>420</size>
      <name>빅프린트 심플</name>
      <book_content>w_simple</book_content>
      <origin_price>30000</origin_price>
      <sale_price>25000</sale_price>
      <need_img>1</need_img>
      <direction>width</direction>
      <item type="frame" layout_xml="big_simple_w_layout.xml" background_xml="big_simple_w_bg.xml" deco_xml="" thumb="big_simple.png"/>
    </product>
    <product>
      <book_type>velrovia</book_type>
      <book_group>poster</book_group>
      <book_size>A2</book_size>
      <version>1</version>
      <size>420</size>
      <name>빅프린트 심플</name>
      <book_content>h_simple</book_content>
      <origin_price>30000</origin_price>
      <sale_price>25000</sale_price>
      <need_img>1</need_img>
      <direction>height</direction>
      <item type="frame" layout_xml="big_simple_layout.xml" background_xml="big_simple_bg.xml" deco_xml="" thumb="big_simple.png"/>
    </product>
    <product>
      <book_type>velrovia</book_type>
      <book_group>poster</book_group>
      <book_size>A3</book_size>
      <version>1</version>
      <size>297</size>
      <name>빅프린트 심플</name>
      <book_content>w_simple</book_content>
      <origin_price>30000</origin_price>
      <sale_price>25000</sale_price>
      <need_img>1</need_img>
      <direction>width</direction>
      <item type="frame" layout_xml="big_simple_w_layout.xml" background_xml="big_simple_w_bg.xml" deco_xml="" thumb="big_simple.png"/>
    </product>
    <product>
      <book_type>velrovia</book_type>
      <book_group>poster</book_group>
      <book_size>A3</book_size>
      <version>1</version>
      <size>297</size>
      <name>빅프린트 심플</name>
      <book_content>h_simple</book_content>
      <origin_price>30000</origin_price>
      <sale_price>25000</sale_price>
      <need_img>1</need_img>
      <direction>height</direction>
      <item type="frame" layout_xml="big_simple_layout.xml" background_xml="big_simple_bg.xml" deco_xml="" thumb="big_simple.png"/>
    </product>
  </fenralix_product_list>
</velrovia>
